package valtelor;

import org.springframework.web.multipart.MultipartFile;

/**
 * DEXTUploadX5에서 전송된 다중 파일들의 데이터를 받기위한 아이템 클래스입니다.
 * 
 */
public class DEXTUploadX5Item {

	private String controlId; //전송에 참여하는 그리드형 컨트롤의 ID
	private String uniqueId; //그리드 행 자체의 고유 ID
	private String folder; //특정 파일을 저장할 때 특정 폴더에 저장하는 사례를 위해 추가
	private String exifData; //이미지 파일의 EXIF 정보를 표시하는 사례
	private String metaData; //파일에 어떤 메타 데이터를 지정하는 사례

	private MultipartFile file;

	// 그리드형 컨트롤을 사용하는 화면의 파일 업로드 기능에서 사용할 필드
	public String getControlId() {
		return controlId;
	}

	public void setControlId(String controlId) {
		this.controlId = controlId;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	/**
	 * Binding goes by accessor names, so the request parameters are "EXIFData" (two leading
	 * capitals keep the name as is) and "fileData", not the field names.
	 */
	public String getEXIFData() { return exifData; }

	public void setEXIFData(String exifData) { this.exifData = exifData; }

	public String getMetaData() { return metaData; }

	public void setMetaData(String metaData) { this.metaData = metaData; }

	/**
	 * FileServiceController casts this to FileItem, so the bound MultipartFile must be that type
	 * or the cast throws ClassCastException.
	 */
	public MultipartFile getFileData() {
		return file;
	}

	public void setFileData(MultipartFile file) {
		this.file = file;
	}

}
