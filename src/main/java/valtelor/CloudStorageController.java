/*
 * Maps HTTP requests onto presigned-link and multipart-upload helpers for two object stores, AWS
 * S3 under /aws-s3-… and NCP Object Storage under /ncp-os-…. Each request creates a new helper, so
 * the controller keeps no state between calls. An upload runs in order: initialize yields the uid,
 * then one part-url request per part, then complete with the parts list, or abort. Each later step
 * must send the same key and uid. AWS handlers return a Map that Spring writes as the body, while
 * NCP handlers pass through the String the helper builds, labeled application/json.
 */
package valtelor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

import software.amazon.awssdk.services.s3.model.CompletedPart;

/**
 * AWS S3 와 NCP Object Storage 도우미 클래스의 기능을 요청으로 연결하는 컨트롤러 클래스입니다.
 * 도우미는 요청마다 만들어지므로 클라우드 설정이 없어도 서비스는 시작됩니다.
 */
@Controller
public class CloudStorageController {

	//complete 요청의 parts 파라미터 항목: [{"partNumber":1,"eTag":"\"...\""}]
	record Part(int partNumber, String eTag) {}

	/**
	 * JSON 배열 문자열을 CompletedPart 목록으로 바꿉니다.
	 */
	private List<CompletedPart> toCompletedParts(String parts) throws JsonProcessingException {
		// Jackson reads the text as a list of Part records, keeping array order, and each record
		// becomes a CompletedPart. For example, [{"partNumber":1,"eTag":"\"x\""}] gives one part
		// numbered 1 whose eTag keeps its quotes. Text that is not such an array, or that has
		// other fields, throws JsonProcessingException out of the handler.
		return new ObjectMapper().readValue(parts, new TypeReference<List<Part>>() {}).stream()
				.map(part -> CompletedPart.builder().partNumber(part.partNumber()).eTag(part.eTag()).build())
				.toList();
	}

	@GetMapping("/aws-s3-download-url")
	@ResponseBody
	public Map<String, String> awsDownloadURL(@RequestParam("key") String key) {
		return new AWSS3DownloadHelper().getPresignedURL(key);
	}

	@PostMapping("/aws-s3-upload-initialize")
	@ResponseBody
	public Map<String, String> awsInitializeUpload(@RequestParam("key") String key, @RequestParam("storageClass") String storageClass,
			@RequestParam("acl") String acl, @RequestParam("contentType") String contentType,
			@RequestParam("metaString") String metaString) throws JsonProcessingException {
		return new AWSS3MultipartUploadHelper().initializeUpload(key, storageClass, acl, contentType, metaString);
	}

	@PostMapping("/aws-s3-upload-part-url")
	@ResponseBody
	public Map<String, String> awsPartURL(@RequestParam("key") String key, @RequestParam("uid") String uid,
			@RequestParam("partNumber") int partNumber) {
		// partNumber is bound as an int, so Spring rejects a non-numeric value before the helper
		// runs.
		return new AWSS3MultipartUploadHelper().getPresignedURL(key, uid, partNumber);
	}

	@PostMapping("/aws-s3-upload-complete")
	@ResponseBody
	public Map<String, String> awsCompleteUpload(@RequestParam("key") String key, @RequestParam("uid") String uid,
			@RequestParam("parts") String parts) throws JsonProcessingException {
		// The uid must be the one initialize returned for this key, and parts carries the ETags
		// the client got from each part PUT.
		return new AWSS3MultipartUploadHelper().completeUpload(key, uid, toCompletedParts(parts));
	}

	@PostMapping("/aws-s3-upload-abort")
	@ResponseBody
	public void awsAbortUpload(@RequestParam("key") String key, @RequestParam("uid") String uid) {
		// A void @ResponseBody handler sends an empty 200 response when the helper returns
		// normally.
		new AWSS3MultipartUploadHelper().abortUpload(key, uid);
	}

	@GetMapping(value = "/ncp-os-download-url", produces = "application/json")
	@ResponseBody
	public String ncpDownloadURL(@RequestParam("key") String key) throws URISyntaxException {
		// The String is written out verbatim, and produces only sets the Content-Type, so the
		// helper's text must already be JSON.
		return new NCPOSDownloadHelper().getPresignedURL(key);
	}

	@PostMapping(value = "/ncp-os-upload-initialize", produces = "application/json")
	@ResponseBody
	public String ncpInitializeUpload(@RequestParam("key") String key, @RequestParam("storageClass") String storageClass,
			@RequestParam("acl") String acl, @RequestParam("contentType") String contentType,
			@RequestParam("metaString") String metaString) throws URISyntaxException, JsonProcessingException {
		return new NCPOSMultipartUploadHelper().initializeUpload(key, storageClass, acl, contentType, metaString);
	}

	@PostMapping(value = "/ncp-os-upload-part-url", produces = "application/json")
	@ResponseBody
	public String ncpPartURL(@RequestParam("key") String key, @RequestParam("uid") String uid,
			@RequestParam("partNumber") int partNumber) throws URISyntaxException {
		return new NCPOSMultipartUploadHelper().getPresignedURL(key, uid, partNumber);
	}

	@PostMapping(value = "/ncp-os-upload-complete", produces = "application/json")
	@ResponseBody
	public String ncpCompleteUpload(@RequestParam("key") String key, @RequestParam("uid") String uid,
			@RequestParam("parts") String parts) throws URISyntaxException, JsonProcessingException {
		return new NCPOSMultipartUploadHelper().completeUpload(key, uid, toCompletedParts(parts));
	}

	@PostMapping("/ncp-os-upload-abort")
	@ResponseBody
	public void ncpAbortUpload(@RequestParam("key") String key, @RequestParam("uid") String uid) throws URISyntaxException {
		new NCPOSMultipartUploadHelper().abortUpload(key, uid);
	}
}
