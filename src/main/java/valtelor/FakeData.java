/*
 * Holds the values of one submitted test form as plain strings, together with the list of files
 * attached to it. Each string field is stored and returned unchanged through its setter and
 * getter. The file list is created empty with each instance and has no setter, so callers change
 * attachments through the list that getFiles returns.
 */
package valtelor;

import java.util.ArrayList;
import java.util.List;

/**
 * 일반 폼 파라미터 입출력을 위한 도메인 VO 클래스입니다.
 *
 */
public class FakeData {

	//입출력 테스트에서 사용하는 일반 폼 필드들
	private String key;
	private String text1;
	private String radio1;
	private String select1;
	private String checkbox1;
	private String checkbox2;
	private String checkbox3;
	private String textarea1;

	//폼에 첨부된 파일 목록
	private List<FakeFile> files = new ArrayList<>();
	private String deleteDescription;

	public String getKey() {
		return key;
	}

	public void setKey(String value) {
		this.key = value;
	}

	public String getText1() {
		return text1;
	}

	public void setText1(String value) {
		this.text1 = value;
	}

	public String getRadio1() {
		return radio1;
	}

	public void setRadio1(String value) {
		this.radio1 = value;
	}

	public String getSelect1() {
		return select1;
	}

	public void setSelect1(String value) {
		this.select1 = value;
	}

	public String getCheckbox1() {
		return checkbox1;
	}

	public void setCheckbox1(String value) {
		this.checkbox1 = value;
	}

	public String getCheckbox2() {
		return checkbox2;
	}

	public void setCheckbox2(String checkbox2) {
		this.checkbox2 = checkbox2;
	}

	public String getCheckbox3() {
		return checkbox3;
	}

	public void setCheckbox3(String checkbox3) {
		this.checkbox3 = checkbox3;
	}

	public String getTextarea1() {
		return textarea1;
	}

	public void setTextarea1(String value) {
		this.textarea1 = value;
	}

	/**
	 * Returns the field's own list rather than a copy, so adding to or removing from it changes
	 * this object's attachments.
	 */
	public List<FakeFile> getFiles() {
		return files;
	}

	public String getDeleteDescription() {
		return deleteDescription;
	}

	public void setDeleteDescription(String deleteDescription) {
		this.deleteDescription = deleteDescription;
	}
}
