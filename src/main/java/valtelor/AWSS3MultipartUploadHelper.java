/*
 * Runs an S3 multipart upload in which the client sends each part straight to S3 through a
 * presigned URL. A caller first calls initializeUpload to open the upload and get its upload id.
 * It then calls getPresignedURL once per part number, and finally passes the collected part ETags
 * to completeUpload, or calls abortUpload to discard the parts. The key and upload id from the
 * first step must be passed unchanged to each later call. An S3Client sends the create, complete
 * and abort requests, while an S3Presigner only signs part uploads, and both use the same static
 * credentials.
 */
package valtelor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.AbortMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CompleteMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CompleteMultipartUploadResponse;
import software.amazon.awssdk.services.s3.model.CompletedMultipartUpload;
import software.amazon.awssdk.services.s3.model.CompletedPart;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadResponse;
import software.amazon.awssdk.services.s3.model.ObjectCannedACL;
import software.amazon.awssdk.services.s3.model.StorageClass;
import software.amazon.awssdk.services.s3.model.UploadPartRequest;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;
import software.amazon.awssdk.services.s3.presigner.model.PresignedUploadPartRequest;

public class AWSS3MultipartUploadHelper {

	/**
	 * These are read once from system properties at class initialization; REGION is used only to
	 * format the URL that initializeUpload returns.
	 */
	private static final String BUCKET_NAME = System.getProperty("aws.bucketName", "");
	private static final String ACESSKEY_ID = System.getProperty("aws.accessKeyId", "");
	private static final String SECRET_ACCESSKEY = System.getProperty("aws.secretAccessKey", "");
	private static final String REGION = System.getProperty("aws.region", "");

	/**
	 * The client issues real S3 requests, while the presigner only computes signatures, so part
	 * data never passes through this class.
	 */
	private S3Client s3Client;
	private S3Presigner presigner;

	AWSS3MultipartUploadHelper() {
		//AWS_REGION : ap-northeast-2 is Seoul, South Korea
		s3Client = S3Client.builder()
				.region(Region.AP_NORTHEAST_2)
				.credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(ACESSKEY_ID, SECRET_ACCESSKEY)))
				.build();

		presigner = S3Presigner.builder().region(Region.AP_NORTHEAST_2).
				credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(ACESSKEY_ID, SECRET_ACCESSKEY))).
				build();
	}

	/**
	 * Matches by exact, case-sensitive name, so an unlisted value such as "standard" in lower case
	 * falls back to STANDARD. A null argument throws NullPointerException from the string switch.
	 */
	private StorageClass fromStringToStorageClass(String storageClass) {

		switch(storageClass) {
			case "STANDARD":
				return StorageClass.STANDARD;

			case "REDUCED_REDUNDANCY":
				return StorageClass.REDUCED_REDUNDANCY;

			case "STANDARD_IA":
				return StorageClass.STANDARD_IA;

			case "ONEZONE_IA":
				return StorageClass.ONEZONE_IA;

			case "INTELLIGENT_TIERING":
				return StorageClass.INTELLIGENT_TIERING;

			case "GLACIER":
				return StorageClass.GLACIER;

			case "DEEP_ARCHIVE":
				return StorageClass.DEEP_ARCHIVE;
		}

		return StorageClass.STANDARD; // 기본값
	}

	/**
	 * Expects the hyphenated lower-case canned ACL spellings, and any other value falls back to
	 * PRIVATE. A null argument throws NullPointerException.
	 */
	private ObjectCannedACL fromStringToCannedACL(String acl) {

		switch(acl) {
			case "private":
				return ObjectCannedACL.PRIVATE;

			case "public-read":
				return ObjectCannedACL.PUBLIC_READ;

			case "public-read-write":
				return ObjectCannedACL.PUBLIC_READ_WRITE;

			case "authenticated-read":
				return ObjectCannedACL.AUTHENTICATED_READ;

			case "aws-exec-read":
				return ObjectCannedACL.AWS_EXEC_READ;

			case "bucket-owner-read":
				return ObjectCannedACL.BUCKET_OWNER_READ;

			case "bucket-owner-full-control":
				return ObjectCannedACL.BUCKET_OWNER_FULL_CONTROL;
		}

		return ObjectCannedACL.PRIVATE; // 기본값
	}

	/**
	 * metaString must be a flat JSON object with string values, for example {"owner":"team-a"},
	 * which becomes user metadata on the object. Malformed JSON throws here, before any request
	 * reaches S3.
	 */
	public Map<String, String> initializeUpload(String key, String storageClass, String acl, String contentType,
			String metaString) throws JsonMappingException, JsonProcessingException {

		ObjectMapper mapper = new ObjectMapper();
		Map<String, String> metaMap = mapper.readValue(metaString, new TypeReference<Map<String,String>>() {});

		CreateMultipartUploadRequest request = CreateMultipartUploadRequest.builder()
				.bucket(BUCKET_NAME)
				.key(key)
				.storageClass(fromStringToStorageClass(storageClass))
				.acl(fromStringToCannedACL(acl))
				.contentType(contentType)
				.metadata(metaMap)
				.build();
		// The upload id in the response identifies this upload in every later presign, complete or
		// abort call.
		CreateMultipartUploadResponse response = s3Client.createMultipartUpload(request);

		Map<String, String> map = new HashMap<String, String>();
		map.put("uid", response.uploadId());
		map.put("key", response.key());
		map.put("url", String.format("https://%s.s3.%s.amazonaws.com/%s", BUCKET_NAME, REGION, response.key()));
	    return map;
	}

	/**
	 * Each part number needs its own URL, which is valid for 15 minutes. S3 accepts part numbers 1
	 * to 10000, and the client PUTs that part's bytes to the returned URL.
	 */
	public Map<String, String> getPresignedURL(String key, String uid, int partNumber) {
		UploadPartRequest request = UploadPartRequest.builder().bucket(BUCKET_NAME).key(key)
				.uploadId(uid).partNumber(partNumber).build();
	    PresignedUploadPartRequest presignedRequest = presigner.presignUploadPart(builder -> {
	        builder.signatureDuration(Duration.ofMinutes(15))
	            .uploadPartRequest(request);
	    });
	    Map<String, String> map = new HashMap<String, String>();
	    map.put("url", presignedRequest.url().toString());
	    return map;
	}

	/**
	 * partETags must hold, for each uploaded part, its part number and the ETag from that part's
	 * PUT response. S3 requires them in ascending part-number order and builds the object from
	 * them.
	 */
	public Map<String, String> completeUpload(String key, String uid, List<CompletedPart> partETags) {
		CompleteMultipartUploadRequest request = CompleteMultipartUploadRequest.builder()
				.bucket(BUCKET_NAME)
				.key(key)
				.uploadId(uid)
				.multipartUpload(CompletedMultipartUpload.builder().parts(partETags).build())
				.build();

		CompleteMultipartUploadResponse response = s3Client.completeMultipartUpload(request);
		Map<String, String> map = new HashMap<String, String>();
		map.put("location", response.location());
		return map;
	}

	/**
	 * Frees the parts already stored under this upload id; after this call the id can no longer be
	 * completed.
	 */
	public void abortUpload(String key, String uid) {
		AbortMultipartUploadRequest request = AbortMultipartUploadRequest.builder()
				.bucket(BUCKET_NAME)
				.key(key)
				.uploadId(uid)
				.build();

		s3Client.abortMultipartUpload(request);
	}
}
