/*
 * Produces time-limited download links for objects in one S3 bucket. The constructor builds an
 * S3Presigner from credentials read at class load, and getPresignedURL signs a GET for the given
 * key locally, without a call to S3. It returns the signed URL as the only entry of a new map,
 * under "url".
 */
package valtelor;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.presigner.S3Presigner;
import software.amazon.awssdk.services.s3.presigner.model.PresignedGetObjectRequest;

public class AWSS3DownloadHelper {

	/**
	 * Static finals are read from JVM system properties once, when the class is initialized, so
	 * changing the properties later has no effect here.
	 */
	private static final String BUCKET_NAME = System.getProperty("aws.bucketName", "");
	private static final String ACESSKEY_ID = System.getProperty("aws.accessKeyId", "");
	private static final String SECRET_ACCESSKEY = System.getProperty("aws.secretAccessKey", "");

	private S3Presigner presigner;

	AWSS3DownloadHelper() {
		//AWS_REGION : ap-northeast-2 is Seoul, South Korea
		presigner = S3Presigner.builder().region(Region.AP_NORTHEAST_2).
				credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(ACESSKEY_ID, SECRET_ACCESSKEY))).
				build();
	}

	/**
	 * The signature lasts 15 minutes, so a link that is used 16 minutes after this call is
	 * rejected by S3.
	 */
	public Map<String, String> getPresignedURL(String key) {
		GetObjectRequest request = GetObjectRequest.builder().bucket(BUCKET_NAME).key(key).build();
		PresignedGetObjectRequest presignedRequest = presigner.presignGetObject(builder -> {
			builder.signatureDuration(Duration.ofMinutes(15)).getObjectRequest(request);
		});
		Map<String, String> map = new HashMap<String, String>();
		map.put("url", presignedRequest.url().toString());
		return map;
	}
}
