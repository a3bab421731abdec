package valtelor;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.core.MethodParameter;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * 요청 파라미터와 파일을 하나의 DEXTUploadX5Item 객체에 바인딩하는 Argument Resolver 입니다.
 * 바인딩은 아이템의 프로퍼티 이름(fileData, controlId, uniqueId, folder, EXIFData, metaData)을 따릅니다.
 */
public class DEXTUploadX5ItemArgumentResolver implements HandlerMethodArgumentResolver {

	@Override
	public boolean supportsParameter(MethodParameter parameter) {
		return DEXTUploadX5Item.class.equals(parameter.getParameterType());
	}

	@Override
	public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
			NativeWebRequest webRequest, WebDataBinderFactory binderFactory) {
		DEXTUploadX5Item item = new DEXTUploadX5Item();

		//멀티파트 요청이면 파라미터와 함께 파일도 바인딩됨.
		new ServletRequestDataBinder(item).bind(webRequest.getNativeRequest(HttpServletRequest.class));

		return item;
	}
}
