package valtelor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * jar 안에 포함된 리소스를 디스크의 파일로 복사하는 유틸리티 클래스입니다.
 */
public class JarUtil {

	/**
	 * 클래스패스 리소스를 주어진 경로의 파일로 복사합니다. 상위 폴더가 없으면 만듭니다.
	 * @param resourcePath 클래스패스 상의 리소스 경로 (예: "/static/license/brabevio.config")
	 * @param targetPath 복사될 파일의 경로
	 * @throws IOException 리소스가 없거나 복사에 실패하면 예외를 발생합니다.
	 */
	public static void saveResourceToFile(String resourcePath, String targetPath) throws IOException {
		try (InputStream in = JarUtil.class.getResourceAsStream(resourcePath)) {
			if (in == null) throw new IOException("리소스가 없습니다: " + resourcePath);

			File target = new File(targetPath);
			target.getAbsoluteFile().getParentFile().mkdirs();
			Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
