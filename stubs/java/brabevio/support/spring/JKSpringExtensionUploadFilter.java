/*
 * Stand-in for the upload engine library, which can't be had: written from this project's calls only.
 */
package brabevio.support.spring;

import brabevio.engine.FileItem;
import brabevio.engine.UploadEnvironment;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.fileupload2.core.DiskFileItem;
import org.apache.commons.fileupload2.core.DiskFileItemFactory;
import org.apache.commons.fileupload2.core.FileUploadException;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletDiskFileUpload;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.support.DefaultMultipartHttpServletRequest;

/**
 * Parses multipart/form-data requests and hands them on as a MultipartHttpServletRequest whose
 * files are FileItems. Licensing belongs to the real library: licenseFilePath is not read here.
 */
public class JKSpringExtensionUploadFilter implements Filter {

	private File tempRepository;
	private UploadEnvironment environment;
	private boolean enableCleaner;
	private Set<String> whiteExtensions;

	@Override
	public void init(FilterConfig config) {
		tempRepository = new File(config.getInitParameter("tempRepository"));
		environment = new UploadEnvironment(config.getInitParameter("defaultRepository"));
		if (Boolean.parseBoolean(config.getInitParameter("autoMakingDirectory"))) {
			tempRepository.mkdirs();
			new File(environment.getDefaultRepository()).mkdirs();
		}
		enableCleaner = Boolean.parseBoolean(config.getInitParameter("enableCleaner"));
		String white = config.getInitParameter("whiteExtension");
		whiteExtensions = white == null ? null : Arrays.stream(white.split(","))
				.map(String::trim).map(String::toLowerCase).collect(Collectors.toSet());
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		if (!JakartaServletDiskFileUpload.isMultipartContent(request)) {
			chain.doFilter(req, res);
			return;
		}

		Charset charset = request.getCharacterEncoding() == null
				? StandardCharsets.UTF_8 : Charset.forName(request.getCharacterEncoding());
		JakartaServletDiskFileUpload upload = new JakartaServletDiskFileUpload(
				DiskFileItemFactory.builder().setPath(tempRepository.toPath()).setCharset(charset).get());
		upload.setHeaderCharset(charset);

		List<DiskFileItem> parts;
		try {
			parts = upload.parseRequest(request);
		} catch (FileUploadException e) {
			throw new ServletException(e);
		}

		try {
			MultiValueMap<String, MultipartFile> files = new LinkedMultiValueMap<>();
			Map<String, List<String>> fields = new LinkedHashMap<>();
			for (DiskFileItem part : parts) {
				if (part.isFormField()) {
					fields.computeIfAbsent(part.getFieldName(), k -> new ArrayList<>()).add(part.getString(charset));
					continue;
				}
				FileItem file = new FileItem(part, environment);
				// An empty file field is not checked.
				String extension = StringUtils.getFilenameExtension(file.getFilename());
				if (whiteExtensions != null && !file.getFilename().isEmpty()
						&& (extension == null || !whiteExtensions.contains(extension.toLowerCase()))) {
					((HttpServletResponse) res).sendError(HttpServletResponse.SC_BAD_REQUEST, "Extension not allowed: " + file.getFilename());
					return;
				}
				files.add(part.getFieldName(), file);
			}

			Map<String, String[]> params = new LinkedHashMap<>();
			fields.forEach((name, values) -> params.put(name, values.toArray(new String[0])));
			chain.doFilter(new DefaultMultipartHttpServletRequest(request, files, params, Map.of()), res);
		} finally {
			if (enableCleaner) {
				for (DiskFileItem part : parts) part.delete();
			}
		}
	}
}
