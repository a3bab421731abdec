/*
 * Stand-in for the upload engine library, which can't be had: written from this project's calls only.
 */
package brabevio.engine;

/**
 * Options of FileItem.save(FileSaveOption): the folder the file is written to.
 */
public class FileSaveOption {

	private String targetDirectoryPath;

	public String getTargetDirectoryPath() {
		return targetDirectoryPath;
	}

	public void setTargetDirectoryPath(String targetDirectoryPath) {
		this.targetDirectoryPath = targetDirectoryPath;
	}
}
