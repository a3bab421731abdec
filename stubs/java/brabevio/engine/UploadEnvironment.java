/*
 * Stand-in for the upload engine library, which can't be had: written from this project's calls only.
 */
package brabevio.engine;

/**
 * The upload filter's settings that a FileItem reads.
 */
public class UploadEnvironment {

	private final String defaultRepository;

	public UploadEnvironment(String defaultRepository) {
		this.defaultRepository = defaultRepository;
	}

	public String getDefaultRepository() {
		return defaultRepository;
	}
}
