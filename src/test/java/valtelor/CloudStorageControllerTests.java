/*
 * Runs each cloud storage endpoint end to end. The proxy and both buckets are created once in a
 * static setup, and its address and credentials are published as system properties before any
 * request. Each parameterized test then runs once per prefix. Presigned URLs the app returns are
 * fetched with a plain HttpClient, and results are checked directly in the backing store rather
 * than through the app.
 */
package valtelor;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.domain.Blob;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * The cloud storage jobs against s3proxy, an S3 server started in this JVM over an in-memory store.
 * Each job runs through /aws-s3-… and through /ncp-os-…, each with its own bucket.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class CloudStorageControllerTests {

	static S3Proxy s3Proxy;
	static BlobStore blobStore;
	/**
	 * Used for the presigned URLs, which point at the proxy rather than at the app.
	 */
	static final HttpClient http = HttpClient.newHttpClient();
	static final ObjectMapper json = new ObjectMapper();

	@Autowired
	TestRestTemplate rest;

	@BeforeAll
	static void startS3Server() throws Exception {
		// The jclouds transient provider keeps blobs in memory, so nothing outlives the JVM and
		// both buckets must be created here.
		blobStore = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class).getBlobStore();
		blobStore.createContainerInLocation(null, "aws-bucket");
		blobStore.createContainerInLocation(null, "ncp-bucket");
		// Port 0 lets the proxy pick a free port. It accepts both V2 and V4 signatures for this
		// fixed identity and credential.
		s3Proxy = S3Proxy.builder().blobStore(blobStore).endpoint(URI.create("http://127.0.0.1:0"))
				.awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "test-identity", "test-credential").build();
		// The loop waits until the state is STARTED so that getPort below reads the bound port.
		s3Proxy.start();
		while (!s3Proxy.getState().equals("STARTED")) Thread.sleep(10);

		String endpoint = "http://127.0.0.1:" + s3Proxy.getPort();
		for (String cloud : new String[] {"aws", "ncp"}) {
			// Each per-cloud setting uses the prefix as a key prefix, e.g.
			// aws.bucketName=aws-bucket. The credentials equal those the proxy was built to
			// accept.
			System.setProperty(cloud + ".bucketName", cloud + "-bucket");
			System.setProperty(cloud + ".accessKeyId", "test-identity");
			System.setProperty(cloud + ".secretAccessKey", "test-credential");
			System.setProperty(cloud + ".region", "kr-standard");
		}
		// The two clouds take the endpoint under different property names.
		System.setProperty("aws.endpointUrl", endpoint);
		System.setProperty("ncp.endpoint", endpoint);
	}

	@AfterAll
	static void stopS3Server() throws Exception {
		s3Proxy.stop();
	}

	private static String bucket(String prefix) {
		return prefix.startsWith("aws") ? "aws-bucket" : "ncp-bucket";
	}

	private ResponseEntity<String> post(String path, String... pairs) {
		MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
		// Arguments alternate name and value and are sent as a form; an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < pairs.length; i += 2) form.add(pairs[i], pairs[i + 1]);
		return rest.postForEntity(path, form, String.class);
	}

	private JsonNode postJson(String path, String... pairs) throws Exception {
		ResponseEntity<String> reply = post(path, pairs);
		// The body is attached as the failure message so that a server error shows its text.
		assertThat(reply.getStatusCode().is2xxSuccessful()).as(reply.getBody()).isTrue();
		return json.readTree(reply.getBody());
	}

	/** Initializes an upload of key, PUTs the bytes as part 1 and returns the upload id and the parts JSON. */
	private String[] uploadOnePart(String prefix, String key, String content) throws Exception {
		JsonNode started = postJson("/" + prefix + "-upload-initialize", "key", key, "storageClass", "STANDARD_IA",
				"acl", "private", "contentType", "text/plain", "metaString", "{\"owner\":\"a\"}");
		// The bucket must appear exactly once in the returned URL, and the URL must end with the
		// key.
		assertThat(started.get("url").asText()).containsOnlyOnce(bucket(prefix)).endsWith("/" + key);
		String uid = started.get("uid").asText();
		String partURL = postJson("/" + prefix + "-upload-part-url", "key", key, "uid", uid, "partNumber", "1").get("url").asText();
		// The bytes are PUT straight to the presigned part URL, bypassing the app.
		HttpResponse<String> put = http.send(HttpRequest.newBuilder(URI.create(partURL))
				.PUT(HttpRequest.BodyPublishers.ofString(content)).build(), HttpResponse.BodyHandlers.ofString());
		assertThat(put.statusCode()).as(put.body()).isEqualTo(200);
		String eTag = put.headers().firstValue("ETag").orElseThrow();
		// The ETag header is kept with its quotes and wrapped as the one-element array the
		// complete endpoint expects, e.g. [{"partNumber":1,"eTag":"\"...\""}].
		return new String[] {uid, json.writeValueAsString(new Object[] {Map.of("partNumber", 1, "eTag", eTag)})};
	}

	@ParameterizedTest
	@ValueSource(strings = {"aws-s3", "ncp-os"})
	void downloadLinkReturnsTheObject(String prefix) throws Exception {
		// The key contains a space, so the download link must carry it encoded for the GET to find
		// the object.
		blobStore.putBlob(bucket(prefix), blobStore.blobBuilder("photo 1.jpg").payload("image bytes").build());

		String url = json.readTree(rest.getForObject("/" + prefix + "-download-url?key={key}", String.class, "photo 1.jpg"))
				.get("url").asText();
		HttpResponse<String> object = http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
		assertThat(object.body()).isEqualTo("image bytes");
	}

	@ParameterizedTest
	@ValueSource(strings = {"aws-s3", "ncp-os"})
	void multipartUploadStoresBytesAndMetadata(String prefix) throws Exception {
		String[] upload = uploadOnePart(prefix, "docs/report.txt", "report body");

		assertThat(postJson("/" + prefix + "-upload-complete", "key", "docs/report.txt", "uid", upload[0], "parts", upload[1])
				.get("location").asText()).contains("docs/report.txt");
		Blob blob = blobStore.getBlob(bucket(prefix), "docs/report.txt");
		assertThat(blob.getPayload().openStream()).hasContent("report body");
		// The metaString given at initialize ends up as user metadata, and contentType becomes the
		// object's content type.
		assertThat(blob.getMetadata().getUserMetadata()).containsEntry("owner", "a");
		assertThat(blob.getMetadata().getContentMetadata().getContentType()).isEqualTo("text/plain");
	}

	@ParameterizedTest
	@ValueSource(strings = {"aws-s3", "ncp-os"})
	void abortedUploadCannotBeCompleted(String prefix) throws Exception {
		String[] upload = uploadOnePart(prefix, "aborted.txt", "never stored");

		assertThat(post("/" + prefix + "-upload-abort", "key", "aborted.txt", "uid", upload[0]).getStatusCode().value()).isEqualTo(200);
		// After abort the upload id is gone, so completing it must fail and leave no object.
		assertThat(post("/" + prefix + "-upload-complete", "key", "aborted.txt", "uid", upload[0], "parts", upload[1])
				.getStatusCode().isError()).isTrue();
		assertThat(blobStore.blobExists(bucket(prefix), "aborted.txt")).isFalse();
	}

	@Test
	void metadataThatIsNotAnObjectOfStringsStartsNoUpload() {
		// An array, a nested object and non-JSON text are each rejected.
		for (String meta : new String[] {"[\"a\"]", "{\"owner\":{\"a\":1}}", "not json"}) {
			assertThat(post("/aws-s3-upload-initialize", "key", "bad.txt", "storageClass", "STANDARD", "acl", "private",
					"contentType", "text/plain", "metaString", meta).getStatusCode().isError()).isTrue();
		}
		// Besides the error reply, no multipart upload for the key may be left open in the bucket.
		assertThat(blobStore.listMultipartUploads("aws-bucket")).noneMatch(upload -> upload.blobName().equals("bad.txt"));
	}
}
