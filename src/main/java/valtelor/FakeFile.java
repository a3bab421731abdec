package valtelor;

/**
 * 업로드되어 저장된 파일의 정보를 보관하기 위한 도메인 VO 클래스입니다.
 *
 */
public class FakeFile {

	private String formName; //파일이 전송된 폼 필드명
	private String fileName; //파일명
	private long size; //파일 크기
	private String mimeType; //파일의 MIME 타입
	private String path; //저장된 파일의 경로

	public String getFormName() {
		return formName;
	}

	public void setFormName(String value) {
		this.formName = value;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String value) {
		this.fileName = value;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long value) {
		this.size = value;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String value) {
		this.mimeType = value;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String value) {
		this.path = value;
	}
}
