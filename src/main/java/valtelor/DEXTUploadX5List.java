package valtelor;

import java.util.ArrayList;

/**
 * DEXTUploadX5에서 전송된 다중 파일들의 데이터를 받기위한 아이템 배열 클래스입니다.
 * 
 */
public class DEXTUploadX5List extends ArrayList<DEXTUploadX5Item> {

}
