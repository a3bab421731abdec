package valtelor;

import brabevio.engine.CompressUtil;
import brabevio.engine.FileItem;
import brabevio.engine.FileResponseContentDisposition;
import brabevio.engine.FileSaveOption;
import brabevio.support.spring.JKFileDownloadView;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.ServletContextAware;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * DEXTUploadX5 클라이언트 컴포넌트를 이용하는 다중 파일 업로드 및 다운로드 기능을 구현한 컨트롤러 클래스입니다.
 */
@Controller
public class FileServiceController implements ServletContextAware {

	/**
	 * Spring sets this once through ServletContextAware before any request; it maps /files paths
	 * to disk.
	 */
	private ServletContext servletContext;

	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}


	/**
	 * DEXTUploadX5에서 업로드한 간단한 다중 파일들을 참여하는 기본 업로드 기능을 구현하는 업로드 실행 액션 메서드입니다.
	 * @param list Spring Framework에 의해 자동 주입되는 수신객체입니다.
	 * @return 업로드되어 저장된 파일명들을 "\n"으로 구분하여 리턴합니다.
	 * @throws IOException 파일을 저장하는 도중에 오류가 발생하면 예외를 발생합니다.
	 */

	//PostMapping의 value는 접두 URI 경로가 아니라 이 액션 메서드를 호출하기 위한 액션 경로임.
	//하나의 액션 메서드가 두 개 이상의 액션 경로를 가질수 있어서 배열로 되어 있음.
	@PostMapping(value = {"/upload-simple","/upload-oraf"},produces = "text/plain;charset=UTF-8")
	@ResponseBody
	public String uploadSimple(DEXTUploadX5List list) throws IOException {

		FileItem fileItem = null;

		//업로드한 파일명들을 리스트에 저장하고 반환함.
		List<String> data = new ArrayList<>();

		// Serves both /upload-simple and /upload-oraf. Items without a file are skipped, so the
		// reply lists only saved names, in request order.
		for (DEXTUploadX5Item item : list) {

			//아이템에서 파일 아이템 객체를 얻음.
			fileItem = (FileItem)item.getFileData();

			//업로드한 파일이 없는 것으로 판단되면 다음 레코드로 이동함.
			if (fileItem.isEmpty() == true) continue;

			//파일 저장함.
			fileItem.save();

			//업로드한 파일의 파일명을 리스트에 넣음.
			data.add(fileItem.getFilename());
		}

		//업로드한 파일의 파일명 목록을 개행문자로 구분하여 한 문자열로 만듬.
		return String.join("\n", data);
	}


	/**
	 * 다중 파일과 메타정보 전송을 실험하기 위한 업로드 실행 액션 메서드입니다.
	 * @param list Spring Framework에 의해 자동 주입되는 파라미터 수신객체입니다.
	 * @return 업로드되어 저장된 파일명과 메타정보를 파일별로 "\n"으로 구분하여 리턴합니다.
	 */
	@PostMapping(value = "/upload-metadata", produces = "text/plain;charset=UTF-8")
	@ResponseBody
	public String uploadMetadata(DEXTUploadX5List list) {

		FileItem fileItem = null;

		//업로드한 파일명들을 리스트에 저장하고 반환함.
		List<String> data = new ArrayList<>();
		// An item may carry no metadata; String.format then writes the literal text null after the
		// comma.
		String metadata = null;

		//바인딩 아이템을 열거함.
		for (DEXTUploadX5Item item : list) {

			//아이템에서 파일 아이템 객체를 얻음.
			fileItem = (FileItem)item.getFileData();

			//업로드한 파일이 없는 것으로 판단되면 다음 레코드로 이동함.
			if (fileItem.isEmpty() == true) continue;

			//파일 저장함.
			fileItem.save();

			//아이템에 함께 전송된 메타정보를 얻어냄.
			metadata = item.getMetaData();

			//파일명과 메타정보를 쉼표로 구분하여 한 문자열로 만들어 data 리스트에 넣기.
			data.add(String.format("%s, %s", fileItem.getFilename(), metadata));
		}

		//전송된 파일별 처리결과를 개행문자로 구분하여 한 문자열로 만들어 반환함.
		return String.join("\n", data);
	}

	/**
	 * DEXTUploadX5에서 한 요청에 하나의 파일을 업로드하는 기능을 구현하는 업로드 실행 액션 메서드입니다.
	 * @param item 서버측 파라미터와 일치시켜 놓은 하나의 서버 바인딩 아이템 객체입니다.
	 * @return 업로드되어 저장된 파일명을 리턴합니다.
	 * @throws IOException 파일을 저장하는 도중에 오류가 발생하면 예외를 발생합니다.
	 */
	@PostMapping(value = "/upload-orof", produces = "text/plain;charset=UTF-8")
	@ResponseBody
	public String uploadOROF(DEXTUploadX5Item item) throws IOException {

		//바인딩 아이템으로부터 파일 아이템 객체를 추출함.
		FileItem fileItem = (FileItem)item.getFileData();

		//업로드한 파일이 없으면 "- no file -"을 반환함.
		if (fileItem.isEmpty() == true) return "- no file -";

		//업로드한 파일을 서버에 저장함.
		fileItem.save();

		//업로드한 파일명을 반환함.
		return fileItem.getFilename();
	}

	/**
	 * DEXTUploadX5에서 업로드한 다중 파일들을 저장하고 FakeFileService 저장소에 등록하는 업로드 실행 액션 메서드입니다.
	 * @param list Spring Framework에 의해 자동 주입되는 수신객체입니다.
	 * @return 저장소에 등록된 파일들의 키를 ";"으로 구분하여 리턴합니다.
	 */
	@PostMapping(value = "/upload-files", produces = "text/plain;charset=UTF-8")
	@ResponseBody
	public String uploadFiles(DEXTUploadX5List list) {

		//이전에 보관된 파일 정보를 초기화함.
		FakeFileService.clearSession();

		FileItem fileItem = null;

		//저장소에 등록한 파일들의 키를 보관함.
		List<String> fileKeys = new ArrayList<>();

		String key = null;

		for (DEXTUploadX5Item item : list) {
			//업로드한 파일 리스트로 부터 파일 아이템을 추출함.
			fileItem = (FileItem)item.getFileData();

			//업로드된 파일이 없다면 다음 아이템으로..
			if (fileItem.isEmpty() == true) continue;

			//업로드한 파일을 저장함.
			fileItem.save();

			//파일 정보를 FakeFile 객체로 옮겨 놓음.
			FakeFile ff = new FakeFile();
			ff.setFormName(fileItem.getFieldName());
			ff.setFileName(fileItem.getFilename());
			ff.setSize(fileItem.getFileSize());
			ff.setMimeType(fileItem.getContentType());
			// Read after save() so the path refers to this item's saved copy; keep this block
			// below the save call.
			ff.setPath(fileItem.getLastSavedFilePath());

			//파일 정보를 내부 파일 보관 저장소에 등록하고 키를 얻음.
			key = FakeFileService.add(ff);

			// Keys follow upload order. If every item is empty, no keys are returned, but
			// clearSession has still run.
			fileKeys.add(key);
		}

		//업로드한 파일들의 파일 유니크 키를 ';' 구분자를 두고 하나의 문자열로 반환함.
		return String.join(";", fileKeys);
	}

	/**
	 * DEXTUploadX5에서 업로드한 간단한 다중 파일들을 취급하고 유니크 아이디를 부여하고 가져가는 기능을 구현하는 업로드 실행 액션 메서드입니다.
	 * @param list Spring Framework에 의해 자동 주입되는 수신객체입니다.
	 * @return 업로드되어 저장된 파일명들을 별도로 부착한 유니크 아이디와 함께 "|"으로 구분하고, 라인 간은 "\n"으로 구분하여 리턴합니다.
	 */
	@PostMapping(value = "/upload-multiple", produces = "text/plain;charset=UTF-8")
	@ResponseBody
	public String uploadMultiple(DEXTUploadX5List list) {

		FileItem fileItem = null;

		//업로드된 파일의 정보를 반환하기 위한 컬렉션임.
		List<String> data = new ArrayList<>();

		// Ids are joined with '|', so a null id prints as null and an id containing '|' shifts the
		// columns the client splits on.
		String controlId = null; //전송에 참여한 컨트롤의 ID
		String uniqueId = null; //해당 컨트롤의 행(row)의 고유 아이디 값
		for (DEXTUploadX5Item item : list) {
			//바인딩된 아이템에서 파일 아이템 객체를 분리함.
			fileItem = (FileItem)item.getFileData();

			//업로드된 파일이 없다면 다음 레코드로 이동함.
			if (fileItem.isEmpty() == true) continue;

			//업로드된 파일을 서버의 업로드 저장소에 파일을 저장함.
			fileItem.save();

			controlId = item.getControlId();
			uniqueId = item.getUniqueId();

			//컨트롤 아이디, 유니크 아이디, 파일명을 '|'로 구분하여 리스트에 넣음.
			data.add(String.format("%s|%s|%s", controlId, uniqueId, fileItem.getFilename()));
		}

		return String.join("\n", data);
	}

	/**
	 * DEXTUploadX5에서 업로드한 다중 파일들을 특정 폴더에 저장하는
	 * 기능을 구현하는 업로드 실행 액션 메서드입니다.
	 * @param list Spring Framework에 의해 자동 주입되는 수신객체입니다.
	 * @return 업로드되어 저장된 파일 경로들을 "\n"으로 구분하여 리턴합니다.
	 * @throws IOException 파일을 저장하는 도중에 오류가 발생하면 예외를 발생합니다.
	 */
	@PostMapping(value = "/upload-folder", produces = "text/plain;charset=UTF-8")
	@ResponseBody
	public String uploadFolder(DEXTUploadX5List list) throws IOException {

		FileItem fileItem = null;

		//업로드한 파일들의 저장 경로를 보관하기 위한 리스트
		List<String> data = new ArrayList<>();

		//각 항목별로 함께 전송된 folder 문자열을 보관하기 위한 변수
		String sub = null;

		//업로드된 파일을 저장할 폴더 객체
		File dir = null;

		//업로드한 각 항목을 열거함.
		for (DEXTUploadX5Item item : list) {

			//파일 아이템을 추출함.
			fileItem = (FileItem)item.getFileData();

			//업로드된 파일이 없는 상황은 건너 뜀.
			if (fileItem.isEmpty() == true) continue;

			//item에서 전송된 폴더명 추출함.
			sub = item.getFolder();

			//기본 저장소 아래의 하위 폴더를 저장 위치로 정함.
			dir = new File(fileItem.getEnviroment().getDefaultRepository(), sub);

			//기본 저장소 밖을 가리키는 폴더명은 거부함.
			String rootPath = new File(fileItem.getEnviroment().getDefaultRepository(), "").getCanonicalPath();
			// Both sides are canonical, so "..", "." and symbolic links are resolved before the
			// comparison.
			String dirPath = dir.getCanonicalPath();
			// The separator suffix stops a sibling from passing: with root /data/repo, "../repo2"
			// gives /data/repo2, which starts with "/data/repo" but not "/data/repo/". The check
			// runs before mkdirs(), so a rejected folder is never created.
			if (!dirPath.equals(rootPath) && !dirPath.startsWith(rootPath + File.separator)) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST);
			}

			//폴더가 이미 있다면 생성을 생략하고, 없다면 만들어 준다.
			if (dir.exists() == false) {
				// The return value of mkdirs() is not checked, so a folder that cannot be created
				// only shows up when save(option) writes.
				dir.mkdirs();
			}

			//저장 위치를 지정하기 위한 옵션
			FileSaveOption option = new FileSaveOption();
			// A new option per item, because each item may name a different folder.
			option.setTargetDirectoryPath(dir.getCanonicalPath());

			//파일을 서버 폴더에 저장함.
			fileItem.save(option);

			//저장된 파일의 전체 경로를 리스트에 넣음.
			data.add(fileItem.getLastSavedFilePath());
		}

		//전송된 파일별 처리결과를 개행문자로 구분하여 한 문자열로 만들어 반환함.
		return String.join("\n", data);
	}

	/**
	 * DEXTUploadX5에서 업로드한 다중 이미지 파일들에 대한 Exif 정보를
	 * 확인하는 기능을 구현하는 업로드 실행 액션 메서드입니다.
	 * @param list Spring Framework에 의해 자동 주입되는 수신객체입니다.
	 * @return 업로드되어 저장된 파일명들을 "\n"으로 구분하여 파일별로 Exif 정보를 붙여서 리턴합니다.
	 */
	@PostMapping(value = "/upload-exif", produces = "text/plain;charset=UTF-8")
	@ResponseBody
	public String uploadExif(DEXTUploadX5List list) {
		FileItem fileItem = null;

		//업로드된 파일명들을 리스트에 저장하고 반환함.
		List<String> data = new ArrayList<>();

		//클라이언트 컨트롤이 추출한 Exif 정보가 담긴 문자열 값
		String exif = null;

		//바인딩 아이템을 열거함.
		for (DEXTUploadX5Item item : list){

			//파일 아이템을 추출함.
			fileItem = (FileItem)item.getFileData();

			//업로드한 파일이 없다면 다음 아이템 (레코드) 으로 이동함.
			if (fileItem.isEmpty() == true) continue;

			//업로드한 파일을 저장함.
			fileItem.save();

			//EXIF 데이터 추출함.
			exif = item.getEXIFData();

			//파일명과 Exif 정보를 '=>'로 이어서 data 리스트에 넣음.
			data.add(String.format("%s => %s", fileItem.getFilename(), exif));
		}

		//데이터 리스트를 하나의 문자열로 묶음.
		return String.join("\n", data);
	}

	/**
	 * 업로드한 파일을 저장하고 FakeFileService 파일 보관 저장소에 등록하는 업로드 실행 액션 메서드입니다.
	 *
	 * @param item 서버측 파라미터와 일치시켜 놓은 하나의 서버 바인딩 아이템 객체입니다.
	 * @return 업로드되어 저장된 파일의 유니크 키를 반환합니다.
	 */

	@PostMapping(value = "/upload-extension", produces = "text/plain;charset=UTF-8")
	@ResponseBody
	public String uploadExtension(DEXTUploadX5Item item) {

		//바인딩 아이템으로부터 파일 아이템 객체를 추출함.
		FileItem fileItem = (FileItem)item.getFileData();

		//업로드한 파일이 없으면 "- no file -"을 반환함.
		if (fileItem.isEmpty() == true) return "- no file -";

		//업로드한 파일을 저장함.
		fileItem.save();

		//파일 정보를 FakeFile 객체로 옮겨 놓음.
		FakeFile ff = new FakeFile();
		ff.setFormName(fileItem.getFieldName());
		ff.setFileName(fileItem.getFilename());
		ff.setSize(fileItem.getFileSize());
		ff.setMimeType(fileItem.getContentType());
		ff.setPath(fileItem.getLastSavedFilePath());

		//이 시스템의 내부 업로드 파일 보관 공간에 파일 데이터를 저장함.
		return FakeFileService.add(ff);
	}

	/**
	 * 주어진 키에 해당하는 파일을 첨부 형식으로 다운로드하는 액션 메서드입니다.
	 *
	 * @param key 다운로드할 파일을 식별하는 키입니다.
	 * @return 파일 다운로드 뷰를 담은 ModelAndView 객체를 반환합니다.
	 */

	@GetMapping("/download-file")
	public ModelAndView downloadFile(@RequestParam("key") String key) {

		File target = null;

		// getRealPath returns null when the context has no disk path. File then resolves the name
		// against the working directory, and the exists() check below turns a miss into 404.
		String fileRoot = servletContext.getRealPath("/files/attach");

		// Only these three fixed keys map to files, and the key itself never becomes part of a
		// path; any other key ends in 404.
		if (key.equals("F0001") == true) {
			target = new File(fileRoot, "서강대교_509147.jpg");
		} else if (key.equals("F0002") == true) {
			target = new File(fileRoot, "우도해변_239826.jpg");
		} else if (key.equals("F0003") == true) {
			target = new File(fileRoot, "코스모스 (빈공간) 195779.jpg");
		}

		if (target != null && target.exists() == true && target.isFile() == true) {
			//target으로 설정된 파일이 있으면 JKFileDownloadView 객체를 활용해서 처리됨.
			JKFileDownloadView view = new JKFileDownloadView(target);

			view.setCharsetName("UTF-8");
			view.setContentDisposition(FileResponseContentDisposition.Attachment);
			view.setAllowingWeakRange(true);

			return new ModelAndView(view);
		}

		throw new ResponseStatusException(HttpStatus.NOT_FOUND, "주어진 키에 해당하는 파일 정보가 없습니다.");
	}

	/**
	 * 주어진 키에 해당하는 이미지 파일을 브라우저 화면에 표시하도록 인라인 형식으로 전송하는 액션 메서드입니다.
	 *
	 * @param key 전송할 파일을 식별하는 키입니다.
	 * @return 파일 다운로드 뷰를 담은 ModelAndView 객체를 반환합니다.
	 */
	@GetMapping("/open-file")
	public ModelAndView openFile(@RequestParam("key") String key) {
		File target = null;
		String fileRoot = servletContext.getRealPath("/files/attach");
		if (key.equals("F0001") == true) {
			target = new File(fileRoot, "서강대교_509147.jpg");
		} else if (key.equals("F0002") == true) {
			target = new File(fileRoot, "우도해변_239826.jpg");
		} else if (key.equals("F0003") == true) {
			target = new File(fileRoot, "코스모스 (빈공간) 195779.jpg");
		}
		if (target != null && target.exists() == true && target.isFile() == true) {
			JKFileDownloadView view = new JKFileDownloadView(target);
			view.setCharsetName("UTF-8");
			//브라우저 화면에 표시하도록 Inline으로 설정함.
			view.setContentDisposition(FileResponseContentDisposition.Inline);
			// All three mapped files are JPEGs, so the MIME type is fixed rather than detected.
			view.setMime("image/jpeg");
			view.setAllowingWeakRange(true);
			return new ModelAndView(view);
		}
		throw new ResponseStatusException(HttpStatus.NOT_FOUND, "주어진 키에 해당하는 파일 정보가 없습니다.");
	}

	/**
	 * 클라이언트가 선택한 파일들을 zip 파일로 압축하고, 압축 파일을 다운로드할 수 있는 URL을 반환하는 액션 메서드입니다.
	 *
	 * @param vindexes 선택된 항목들의 가상 인덱스를 쉼표로 구분한 문자열입니다.
	 * @param request 다운로드 URL을 구성하기 위해 사용합니다.
	 * @return 압축 파일을 다운로드하는 URL을 반환합니다.
	 */
	@PostMapping(value = "/compress-zip", produces = "text/plain;charset=UTF-8")
	@ResponseBody
	public String makeZip(@RequestParam("DEXTUploadX5_VIndexes") String vindexes, HttpServletRequest request) {
		String fileRoot = servletContext.getRealPath("/files");
		List<File> files = new ArrayList<>();
		// Tokens are not trimmed: "IDX0003, IDX0004" yields " IDX0004", which matches nothing.
		// Unknown tokens are skipped, and a repeated index adds the same file again.
		String[] tokens = vindexes.split(",");
		for (int i = 0; i < tokens.length; i++) {
			if (tokens[i].equals("IDX0003") == true) {
				files.add(new File(fileRoot, "attach/서강대교_509147.jpg"));
			}
			if (tokens[i].equals("IDX0004") == true) {
				files.add(new File(fileRoot, "attach/우도해변_239826.jpg"));
			}
			if (tokens[i].equals("IDX0005") == true) {
				files.add(new File(fileRoot, "attach/코스모스 (빈공간) 195779.jpg"));
			}
		}
		CompressUtil cu = new CompressUtil();
		// The archive is written under /files/temp and recorded in the store, so downloadZip can
		// find it by key.
		File zipped = cu.zip(files, new File(fileRoot, "/temp"), "UTF-8", false, false);
		FakeFile target = new FakeFile();
		target.setMimeType("application/x-zip-compressed");
		target.setFileName(zipped.getName());
		target.setPath(zipped.getAbsolutePath());

		//압축 파일 정보를 저장소에 등록하고 키를 얻음.
		String compresskey = FakeFileService.add(target);

		return ServletUriComponentsBuilder
				.fromContextPath(request)
				.path("/download-zip")
				.queryParam("compresskey", compresskey)
				.build()
				.toUriString();
	}

	/**
	 * 예제 유틸리티를 통해 컴프레스한 다수의 이미지 파일들을 처리한 .zip 파일을
	 * JKFileDownloadView 라이브러리를 적용하여 다운로드하는 사례를 지원합니다.
	 * @param key compresskey 매개변수명으로 넘어오는 값은 파일 저장소에서 압축 파일을 추출할 때 사용하는 키입니다.
	 * @return ModelAndView 객체를 반환합니다. 이 객체는 DispatchServlet에서 참고합니다.
	 */
	@GetMapping("/download-zip")
	public ModelAndView downloadZip(@RequestParam("compresskey") String key) {

		//전달된 키로 FakeFileService 저장소에서 압축 파일 정보를 찾음.
		FakeFile target = FakeFileService.get(key);
		// The zip is removed after download, so the link from makeZip serves one download.
		if (target != null) {

			JKFileDownloadView view = new JKFileDownloadView();

			view.setFile(new File(target.getPath())); //파일 객체
			view.setCharsetName("UTF-8");
			view.setContentDisposition(FileResponseContentDisposition.AttachmentWithName);
			view.setAllowingWeakRange(false);
			view.setRemoveAfterDownloading(true); //다운로드 후 압축 파일을 삭제함.
			return new ModelAndView(view);
		}

		throw new ResponseStatusException(HttpStatus.NOT_FOUND);
	}

}
