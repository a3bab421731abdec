/*
 * Drives the upload and download endpoints through a running server under the context path /app.
 * It then checks the saved bytes under the web app's files/store folder and the entries in
 * FakeFileService. Multipart bodies are built by one helper whose file parts may carry an empty
 * file name, which lets the tests cover empty file fields. All tests share one server, its store
 * folder and FakeFileService's static map.
 */
package valtelor;

import static org.assertj.core.api.Assertions.assertThat;

import jakarta.servlet.ServletContext;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.MultipartBodyBuilder;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Setting a context path checks that URLs the app builds include /app, as the compress test
 * asserts.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "server.servlet.context-path=/app")
class FileServiceControllerTests {

	@Autowired
	TestRestTemplate rest;

	@Autowired
	ServletContext servletContext;

	/** Builds a multipart body; each pair is a name and a value, a value "@name:text" is a file part. */
	private ResponseEntity<String> post(String path, String... pairs) {
		MultipartBodyBuilder body = new MultipartBodyBuilder();
		for (int i = 0; i < pairs.length; i += 2) {
			String value = pairs[i + 1];
			// A value like "@a.txt:hi" becomes a file part named a.txt with content hi, and "@:"
			// gives an empty file name with empty content.
			if (value.startsWith("@")) {
				int colon = value.indexOf(':');
				// Written by hand, since the builder drops an empty file name, which a browser sends.
				body.part(pairs[i], value.substring(colon + 1).getBytes(StandardCharsets.UTF_8)).header(HttpHeaders.CONTENT_DISPOSITION,
						"form-data; name=\"" + pairs[i] + "\"; filename=\"" + value.substring(1, colon) + "\"");
			} else {
				body.part(pairs[i], value);
			}
		}
		return rest.postForEntity(path, body.build(), String.class);
	}

	private File store(String name) {
		// Resolves names inside the real path of /files/store, where the upload endpoints write.
		return new File(servletContext.getRealPath("/files/store"), name);
	}

	@Test
	void startupCopiesBundledFiles() {
		assertThat(new File(servletContext.getRealPath("/files/attach/코스모스 (빈공간) 195779.jpg"))).isFile();
		assertThat(new File(servletContext.getRealPath("/files/attach/compress/sub_B/코스모스 (빈공간) 195779.jpg"))).isFile();
		assertThat(new File(servletContext.getRealPath("/license/brabevio.config"))).isFile();
		assertThat(new File(servletContext.getRealPath("/files/attach/compress/sub_A"))).isEmptyDirectory();
	}

	@Test
	void simpleAndOrafSaveFilesAndSkipEmptyFields() throws Exception {
		for (String path : List.of("/upload-simple", "/upload-oraf")) {
			// The middle part stands for an empty file field. Both endpoints must skip it and list
			// the saved names one per line.
			ResponseEntity<String> reply = post(path, "fileData", "@simple.txt:one", "fileData", "@:",
					"fileData", "@한글 파일.txt:둘");
			assertThat(reply.getBody()).isEqualTo("simple.txt\n한글 파일.txt");
			// The Korean name must be saved unchanged on disk.
			assertThat(Files.readString(store("한글 파일.txt").toPath())).isEqualTo("둘");
		}
	}

	@Test
	void metadataGoesWithItsFileAndIsNullWhenMissing() {
		// There are two files but only one metaData value, so the value goes to the first file and
		// the second reports null.
		assertThat(post("/upload-metadata", "fileData", "@m1.txt:a", "metaData", "first", "fileData", "@m2.txt:b").getBody())
				.isEqualTo("m1.txt, first\nm2.txt, null");
	}

	@Test
	void orofSavesOneFileOrSaysNoFile() {
		assertThat(post("/upload-orof", "fileData", "@orof.txt:one").getBody()).isEqualTo("orof.txt");
		assertThat(store("orof.txt")).hasContent("one");
		// An empty file field saves nothing and gives the fallback text.
		assertThat(post("/upload-orof", "fileData", "@:").getBody()).isEqualTo("- no file -");
	}

	@Test
	void filesAreRegisteredUnderTheReturnedKeys() {
		// There is one key per file, joined by semicolons in upload order, so keys[1] belongs to
		// f2.txt.
		String[] keys = post("/upload-files", "fileData", "@f1.txt:a", "fileData", "@f2.txt:bb").getBody().split(";");
		assertThat(keys).hasSize(2);
		FakeFile second = FakeFileService.get(keys[1]);
		assertThat(second.getPath()).isEqualTo(store("f2.txt").getAbsolutePath());
		assertThat(new File(second.getPath())).hasContent("bb");
	}

	@Test
	void multipleReturnsIdsPerFile() {
		// controlId and uniqueId values pair with the files by position, giving one line per file.
		assertThat(post("/upload-multiple", "fileData", "@u1.txt:a", "controlId", "grid", "uniqueId", "r1",
				"fileData", "@u2.txt:b", "controlId", "grid", "uniqueId", "r2").getBody())
				.isEqualTo("grid|r1|u1.txt\ngrid|r2|u2.txt");
	}

	@Test
	void folderSavesUnderTheRepositoryAndRefusesOutside() {
		assertThat(post("/upload-folder", "fileData", "@in.txt:a", "folder", "sub/inner").getBody())
				.isEqualTo(store("sub/inner/in.txt").getAbsolutePath());
		assertThat(store("sub/inner/in.txt")).hasContent("a");

		// A folder that climbs out of the store gets 400, and no directory is created.
		assertThat(post("/upload-folder", "fileData", "@out.txt:a", "folder", "../outside").getStatusCode())
				.isEqualTo(HttpStatus.BAD_REQUEST);
		assertThat(store("../outside")).doesNotExist();
	}

	@Test
	void exifGoesWithItsFile() {
		assertThat(post("/upload-exif", "fileData", "@photo.jpg:x", "EXIFData", "Model=X").getBody())
				.isEqualTo("photo.jpg => Model=X");
	}

	@Test
	void extensionRegistersAllowedFileAndRefusesOthers() {
		// An upper-case .TXT extension is accepted and the registered name keeps its original
		// case, while .exe is refused without being saved.
		String key = post("/upload-extension", "fileData", "@Allowed.TXT:a").getBody();
		assertThat(FakeFileService.get(key).getFileName()).isEqualTo("Allowed.TXT");

		assertThat(post("/upload-extension", "fileData", "@tool.exe:a").getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
		assertThat(store("tool.exe")).doesNotExist();
	}

	@Test
	void downloadAndOpenServeTheBundledImage() throws Exception {
		byte[] image = Files.readAllBytes(new File(servletContext.getRealPath("/files/attach/우도해변_239826.jpg")).toPath());

		// Keys are fixed names of bundled files, and F0002 is expected to serve this image.
		ResponseEntity<byte[]> download = rest.getForEntity("/download-file?key=F0002", byte[].class);
		assertThat(download.getBody()).isEqualTo(image);
		assertThat(download.getHeaders().getContentDisposition().isAttachment()).isTrue();

		ResponseEntity<byte[]> open = rest.getForEntity("/open-file?key=F0002", byte[].class);
		assertThat(open.getBody()).isEqualTo(image);
		// open-file differs from download-file by an inline disposition and a JPEG content type.
		assertThat(open.getHeaders().getContentDisposition().isInline()).isTrue();
		assertThat(open.getHeaders().getContentType()).isEqualTo(MediaType.IMAGE_JPEG);

		assertThat(rest.getForEntity("/download-file?key=F0004", String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
		// Neither F0004 nor the lower-case f0001 is served.
		assertThat(rest.getForEntity("/open-file?key=f0001", String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
	}

	@Test
	void compressedSelectionDownloadsOnce() throws Exception {
		MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
		// The selection is sent as comma-separated indexes in one form field.
		form.add("DEXTUploadX5_VIndexes", "IDX0003,IDX0004");
		// The reply is an absolute URL on the same port, and its path includes the /app context
		// path.
		URI url = URI.create(rest.postForObject("/compress-zip", form, String.class));
		assertThat(url.getPort()).isEqualTo(URI.create(rest.getRootUri()).getPort());
		assertThat(url.getPath()).isEqualTo("/app/download-zip");

		ResponseEntity<byte[]> zip = rest.getForEntity(url, byte[].class);
		String zipName = zip.getHeaders().getContentDisposition().getFilename();
		assertThat(zipName).endsWith(".zip");
		List<String> entries = new ArrayList<>();
		// Entry names are read as UTF-8 so that the Korean names compare equal.
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.getBody()), StandardCharsets.UTF_8)) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) entries.add(entry.getName());
		}
		assertThat(entries).containsExactly("서강대교_509147.jpg", "우도해변_239826.jpg");
		// The zip written under /files/temp is gone once it has been downloaded.
		assertThat(new File(servletContext.getRealPath("/files/temp"), zipName)).doesNotExist();

		// A compress key serves only one download; a second request, or an unknown key, gets 404.
		assertThat(rest.getForEntity(url, String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
		assertThat(rest.getForEntity("/download-zip?compresskey=none", String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
	}
}
