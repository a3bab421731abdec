/*
 * Binds a multipart request into a DEXTUploadX5List with one item per uploaded fileData part,
 * pairing files with the other request parameters by position only.
 */
package valtelor;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.beans.MutablePropertyValues;
import org.springframework.core.MethodParameter;
import org.springframework.validation.DataBinder;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartRequest;

/**
 * 전송된 fileData 파일마다 하나의 DEXTUploadX5Item 객체를 만들어 DEXTUploadX5List에 담는 Argument Resolver 입니다.
 * i 번째 아이템에는 다른 파라미터들의 i 번째 값이 바인딩됩니다.
 */
public class DEXTUploadX5ListArgumentResolver implements HandlerMethodArgumentResolver {

	@Override
	public boolean supportsParameter(MethodParameter parameter) {
		return DEXTUploadX5List.class.equals(parameter.getParameterType());
	}

	@Override
	public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
			NativeWebRequest webRequest, WebDataBinderFactory binderFactory) {
		DEXTUploadX5List list = new DEXTUploadX5List();

		//멀티파트 요청이 아니면 빈 리스트를 반환함.
		MultipartRequest multipartRequest = webRequest.getNativeRequest(MultipartRequest.class);
		// Only fileData parts are read, so the list is empty when the request is not multipart or
		// has no such part.
		List<MultipartFile> files = multipartRequest == null
				? Collections.emptyList() : multipartRequest.getFiles("fileData");
		Map<String, String[]> params = webRequest.getParameterMap();

		for (int i = 0; i < files.size(); i++) {
			MutablePropertyValues values = new MutablePropertyValues();
			values.add("fileData", files.get(i));

			//값이 모자라는 파라미터는 바인딩하지 않아서 null로 남음.
			for (Map.Entry<String, String[]> param : params.entrySet()) {
				// Pairing is by index, not by form order. With files a and b and one metaData
				// value "first", a gets "first" and b keeps null. Had the value been sent after b
				// instead, a would still get it.
				if (i < param.getValue().length) values.add(param.getKey(), param.getValue()[i]);
			}

			DEXTUploadX5Item item = new DEXTUploadX5Item();
			// DataBinder sets values through the item's properties by name and ignores names that
			// match none.
			new DataBinder(item).bind(values);
			list.add(item);
		}

		return list;
	}
}
