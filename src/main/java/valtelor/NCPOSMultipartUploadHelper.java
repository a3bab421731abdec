/*
 * Runs an S3 multipart upload against a configurable S3-compatible endpoint, split into steps a
 * client drives one at a time. initializeUpload opens the upload and returns its upload id (uid),
 * key and object URL as JSON. getPresignedURL signs a URL for one part, so the client sends that
 * part's bytes straight to storage. completeUpload then joins the parts, or abortUpload cancels
 * them. Calls must go in that order and reuse the same key and uid. The client and the presigner
 * share one endpoint, region and credential set, all read from system properties.
 */
package valtelor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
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

public class NCPOSMultipartUploadHelper {

    /**
     * These are static finals, read once when the class loads, so later changes to the ncp.*
     * system properties do not affect existing or new instances.
     */
    private static final String BUCKET_NAME = System.getProperty("ncp.bucketName", ""); // Your BUCKET_NAME
    private static final String ACESSKEY_ID = System.getProperty("ncp.accessKeyId", ""); // Your AccessKeyID
    private static final String SECRET_ACCESSKEY = System.getProperty("ncp.secretAccessKey", ""); // Your AccessKeySecret
    private static final String REGION = System.getProperty("ncp.region", ""); // Public Region name
    private static final String ENDPOINT = System.getProperty("ncp.endpoint", "https://kr.object.ncloudstorage.com"); // a local server: http://127.0.0.1:PORT

    /**
     * s3Client makes the storage API calls (create, complete, abort), while presigner only signs
     * part-upload URLs locally without calling the server.
     */
    private S3Client s3Client;
    private S3Presigner presigner;

    /**
     * Builds both SDK objects from identical settings so signed part URLs and direct calls target
     * the same bucket host; a malformed ncp.endpoint makes new URI throw URISyntaxException.
     */
    NCPOSMultipartUploadHelper() throws URISyntaxException {
        this.s3Client = S3Client.builder()
                .endpointOverride(new URI(ENDPOINT))
                .region(Region.of(REGION))
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(ACESSKEY_ID, SECRET_ACCESSKEY)))
                .build();
        this.presigner = S3Presigner.builder()
                .endpointOverride(new URI(ENDPOINT))
                .region(Region.of(REGION))
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(ACESSKEY_ID, SECRET_ACCESSKEY)))
                .build();
    }

    /**
     * The switch is case-sensitive and anything unmatched falls back to STANDARD, so "GLACIER"
     * gives GLACIER but "glacier" gives STANDARD; a null argument throws NullPointerException from
     * the String switch.
     */
    private StorageClass fromStringToStorageClass(String storageClass) {
        switch (storageClass) {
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
            default:
                return StorageClass.STANDARD;
        }
    }

    /**
     * Unmatched names, including different casing, fall back to PRIVATE, e.g. "public-read" gives
     * PUBLIC_READ but "PUBLIC-READ" gives PRIVATE; null throws NullPointerException.
     */
    private ObjectCannedACL fromStringToCannedACL(String acl) {
        switch (acl) {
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
            default:
                return ObjectCannedACL.PRIVATE;
        }
    }

    /**
     * 멀티파트 업로드를 초기화 합니다.
     * @param key
     * @param storageClass
     * @param acl
     * @param contentType
     * @param metaString
     * @return
     * @throws JsonProcessingException
     * @throws JsonMappingException
     */
    public String initializeUpload(String key,
                                   String storageClass,
                                   String acl,
                                   String contentType,
                                   String metaString) throws JsonMappingException, JsonProcessingException {
        // metaString must be a JSON object, e.g. {"a":"b"}, which becomes the user metadata map;
        // malformed or non-object JSON throws here, before any storage call is made.
        ObjectMapper mapper = new ObjectMapper();
        Map<String, String> metaMap = mapper.readValue(metaString, new TypeReference<Map<String, String>>(){});

        CreateMultipartUploadRequest request = CreateMultipartUploadRequest.builder()
                .bucket(BUCKET_NAME)
                .key(key)
                .storageClass(fromStringToStorageClass(storageClass))
                .acl(fromStringToCannedACL(acl))
                .contentType(contentType)
                .metadata(metaMap)
                .build();

        // The returned uploadId is the uid that every later part, complete and abort call for this
        // key needs.
        CreateMultipartUploadResponse response = s3Client.createMultipartUpload(request);

        // The url is the endpoint followed by the bucket and key path segments.
        return String.format("{ \"uid\": \"%s\", \"key\": \"%s\", \"url\": \"%s/%s/%s\" }", response.uploadId(), response.key(), ENDPOINT, BUCKET_NAME, response.key());
    }

    /**
     * 멀티파트 업로드에 필요한 정보를 응답합니다.
     * @param key
     * @param uid
     * @param partNumber
     * @return
     */
    public String getPresignedURL(String key, String uid, int partNumber) {
        // partNumber identifies where this part goes in the final object; S3 accepts part numbers
        // 1 to 10000.
        UploadPartRequest request = UploadPartRequest.builder()
                .bucket(BUCKET_NAME)
                .key(key)
                .uploadId(uid)
                .partNumber(partNumber)
                .build();

        // The signed URL expires after 15 minutes, so the part must be sent within that window;
        // the ETag header in the storage server's reply is what completeUpload later needs for
        // this part.
        PresignedUploadPartRequest presignedRequest = presigner.presignUploadPart(r -> r.signatureDuration(Duration.ofMinutes(15))
                .uploadPartRequest(request));

        return String.format("{ \"url\": \"%s\" }", presignedRequest.url());
    }

    /**
     * 준비된 멀티파트 업로드를 완료합니다.
     * @param key
     * @param uid
     * @param partETags
     * @return
     */
    public String completeUpload(String key, String uid, List<CompletedPart> partETags) {
        // partETags must hold each uploaded part's number and ETag, in ascending part order as S3
        // requires.
        CompleteMultipartUploadRequest request = CompleteMultipartUploadRequest.builder()
                .bucket(BUCKET_NAME)
                .key(key)
                .uploadId(uid)
                .multipartUpload(CompletedMultipartUpload.builder()
                        .parts(partETags)
                        .build())
                .build();

        // On success the parts become one object, and the location in the reply is that object's
        // URL.
        CompleteMultipartUploadResponse response = s3Client.completeMultipartUpload(request);

        return String.format("{ \"location\": \"%s\" }", response.location());
    }

    /**
     * 멀티파트 업로드를 취소합니다. 진행중인 업로드가 취소됩니다.
     * @param key
     * @param uid
     */
    public void abortUpload(String key, String uid) {
        AbortMultipartUploadRequest request = AbortMultipartUploadRequest.builder()
                .bucket(BUCKET_NAME)
                .key(key)
                .uploadId(uid)
                .build();

        // After this the uid can no longer be used for part uploads or completion.
        s3Client.abortMultipartUpload(request);
    }
}
