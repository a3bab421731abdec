package valtelor;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 업로드된 파일 정보를 메모리에 보관하는 가상의 파일 저장소입니다. 동시 요청에서 함께 사용할 수 있습니다.
 *
 */
public class FakeFileService {

	//키별로 파일 정보를 보관하는 저장소
	private static final Map<String, FakeFile> store = new ConcurrentHashMap<>();

	/**
	 * 파일 정보를 저장소에 등록합니다.
	 * @param file 등록할 파일 정보
	 * @return 새로 부여된 고유 키
	 */
	public static String add(FakeFile file) {
		String key = UUID.randomUUID().toString().replace("-", "");
		store.put(key, file);
		return key;
	}

	/**
	 * @param key 등록할 때 받은 키
	 * @return 키에 해당하는 파일 정보, 없으면 null
	 */
	public static FakeFile get(String key) {
		return store.get(key);
	}

	/**
	 * 저장소를 비웁니다.
	 */
	public static void clearSession() {
		store.clear();
	}
}
