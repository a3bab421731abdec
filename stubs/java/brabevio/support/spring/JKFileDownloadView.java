/*
 * Stand-in for the upload engine library, which can't be had: written from this project's calls only.
 */
package brabevio.support.spring;

import brabevio.engine.FileResponseContentDisposition;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRange;
import org.springframework.util.StreamUtils;
import org.springframework.web.servlet.View;
import org.springframework.web.util.UriUtils;

/**
 * Sends one file as the response, whole or, when allowed, one requested byte range.
 */
public class JKFileDownloadView implements View {

	private File file;
	private String charsetName = "UTF-8";
	private FileResponseContentDisposition contentDisposition = FileResponseContentDisposition.Attachment;
	private String mime;
	private boolean allowingWeakRange;
	private boolean removeAfterDownloading;

	public JKFileDownloadView() {
	}

	public JKFileDownloadView(File file) {
		this.file = file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public void setCharsetName(String charsetName) {
		this.charsetName = charsetName;
	}

	public void setContentDisposition(FileResponseContentDisposition contentDisposition) {
		this.contentDisposition = contentDisposition;
	}

	public void setMime(String mime) {
		this.mime = mime;
	}

	public void setAllowingWeakRange(boolean allowingWeakRange) {
		this.allowingWeakRange = allowingWeakRange;
	}

	public void setRemoveAfterDownloading(boolean removeAfterDownloading) {
		this.removeAfterDownloading = removeAfterDownloading;
	}

	@Override
	public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (!file.isFile()) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// A charset that the locale set earlier is dropped: the file is sent as its bytes.
		response.setCharacterEncoding((String) null);
		String type = mime != null ? mime : request.getServletContext().getMimeType(file.getName());
		response.setContentType(type != null ? type : "application/octet-stream");
		response.setHeader(HttpHeaders.CONTENT_DISPOSITION, switch (contentDisposition) {
			case Inline -> "inline";
			case Attachment -> "attachment";
			case AttachmentWithName -> "attachment; filename*=" + charsetName + "''" + UriUtils.encode(file.getName(), charsetName);
		});

		long length = file.length();
		long start = 0;
		long end = length - 1;
		String range = request.getHeader(HttpHeaders.RANGE);
		if (allowingWeakRange && range != null) {
			try {
				List<HttpRange> ranges = HttpRange.parseRanges(range);
				if (ranges.size() == 1) {
					start = ranges.get(0).getRangeStart(length);
					end = ranges.get(0).getRangeEnd(length);
					response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
					response.setHeader(HttpHeaders.CONTENT_RANGE, "bytes " + start + "-" + end + "/" + length);
				}
			} catch (IllegalArgumentException e) {
				response.setHeader(HttpHeaders.CONTENT_RANGE, "bytes */" + length);
				response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
				return;
			}
		}

		response.setContentLengthLong(end - start + 1);
		try (InputStream in = Files.newInputStream(file.toPath())) {
			StreamUtils.copyRange(in, response.getOutputStream(), start, end);
		}
		if (removeAfterDownloading) file.delete();
	}
}
