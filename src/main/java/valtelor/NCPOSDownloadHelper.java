package valtelor;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;
import software.amazon.awssdk.services.s3.presigner.model.PresignedGetObjectRequest;

/**
 * <pre>
 *  - 클래스명 : NCPOSDownloadHelper
 *  - 설명 : 클라우드 플랫폼 도우미 클래스 (NCP 스토리지)
 * </pre>
 */
public class NCPOSDownloadHelper {

    private static final String BUCKET_NAME = System.getProperty("ncp.bucketName", ""); // Your BUCKET_NAME
    private static final String ACESSKEY_ID = System.getProperty("ncp.accessKeyId", ""); // Your AccessKeyID
    private static final String SECRET_ACCESSKEY = System.getProperty("ncp.secretAccessKey", ""); // Your AccessKeySecret
    private static final String REGION = System.getProperty("ncp.region", ""); // Public Region name
    private static final String ENDPOINT = System.getProperty("ncp.endpoint", "https://kr.object.ncloudstorage.com"); // a local server: http://127.0.0.1:PORT

    private S3Presigner presigner;

    /**
     * An ncp.endpoint that is not a valid URI makes URI construction throw URISyntaxException here.
     */
    NCPOSDownloadHelper() throws URISyntaxException {
        this.presigner = S3Presigner.builder()
                .endpointOverride(new URI(ENDPOINT))
                .region(Region.of(REGION))
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(ACESSKEY_ID, SECRET_ACCESSKEY)))
                .build();
    }

    /**
     * 객체 다운로드 URL 요청
     * @param key
     * @return
     */
    public String getPresignedURL(String key) {
        GetObjectRequest request = GetObjectRequest.builder()
                .bucket(BUCKET_NAME)
                .key(key)
                .build();

        // The signed URL expires 15 minutes after signing, so a client starting the download later
        // must request a new one.
        PresignedGetObjectRequest presignedRequest = presigner.presignGetObject(r-> r.signatureDuration(Duration.ofMinutes(15))
                .getObjectRequest(request));

        // Returns a JSON object with one field, url, holding the signed download address.
        return String.format("{ \"url\": \"%s\" }", presignedRequest.url());
    }
}
