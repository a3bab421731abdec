/*
 * Stand-in for the upload engine library, which can't be had: written from this project's calls only.
 */
package brabevio.engine;

/**
 * How a download is presented: "inline", "attachment", or "attachment" with the file's name.
 */
public enum FileResponseContentDisposition {
	Inline,
	Attachment,
	AttachmentWithName
}
