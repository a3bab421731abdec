/*
 * Sets up the upload demo in Spring MVC. At startup the constructor copies bundled demo resources
 * (a license file and sample images) to real paths under the web application root. It also creates
 * one empty directory that no copy fills. addArgumentResolvers registers two controller argument
 * resolvers. The filter bean registers JKSpringExtensionUploadFilter for a fixed set of upload
 * URLs, with its repositories under /files and its license path pointing at the file copied in the
 * constructor.
 */
package valtelor;

import brabevio.support.spring.JKSpringExtensionUploadFilter;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.ServletContext;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class SampleConfiguration implements WebMvcConfigurer {

    /**
     * Runs when Spring creates this configuration bean; an IOException from any copy propagates
     * and stops context startup, and every target path needs the ServletContext to map to a real
     * directory.
     */
    public SampleConfiguration(ServletContext context) throws IOException {

        /**
         * Demo Page를 실행하기 위해 필요한 리소스
         */
        JarUtil.saveResourceToFile("/static/license/brabevio.config", context.getRealPath("/license/brabevio.config"));
        // Each copy pairs a classpath path with the same path minus the /static prefix, e.g.
        // "/static/files/attach/compress/우도해변_239826.jpg" goes to
        // getRealPath("/files/attach/compress/우도해변_239826.jpg").
        JarUtil.saveResourceToFile("/static/files/attach/DEXTX5_Enc_서강대교_509147.jpg", context.getRealPath("/files/attach/DEXTX5_Enc_서강대교_509147.jpg"));
        JarUtil.saveResourceToFile("/static/files/attach/DEXTX5_Enc_우도해변_239826.jpg", context.getRealPath("/files/attach/DEXTX5_Enc_우도해변_239826.jpg"));
        JarUtil.saveResourceToFile("/static/files/attach/DEXTX5_Enc_코스모스_195779.jpg", context.getRealPath("/files/attach/DEXTX5_Enc_코스모스_195779.jpg"));
        JarUtil.saveResourceToFile("/static/files/attach/logo_dextsolution.png", context.getRealPath("/files/attach/logo_dextsolution.png"));
        JarUtil.saveResourceToFile("/static/files/attach/서강대교_509147.jpg", context.getRealPath("/files/attach/서강대교_509147.jpg"));
        JarUtil.saveResourceToFile("/static/files/attach/우도해변_239826.jpg", context.getRealPath("/files/attach/우도해변_239826.jpg"));
        JarUtil.saveResourceToFile("/static/files/attach/코스모스 (빈공간) 195779.jpg", context.getRealPath("/files/attach/코스모스 (빈공간) 195779.jpg"));
        JarUtil.saveResourceToFile("/static/files/attach/compress/서강대교_509147.jpg", context.getRealPath("/files/attach/compress/서강대교_509147.jpg"));
        JarUtil.saveResourceToFile("/static/files/attach/compress/우도해변_239826.jpg", context.getRealPath("/files/attach/compress/우도해변_239826.jpg"));
        JarUtil.saveResourceToFile("/static/files/attach/compress/sub_B/코스모스 (빈공간) 195779.jpg", context.getRealPath("/files/attach/compress/sub_B/코스모스 (빈공간) 195779.jpg"));

        /**
         * Dir
         */
        File subA = new File(context.getRealPath("/files/attach/compress/sub_A"));
        // mkdirs also creates missing parents and returns false when sub_A already exists, which
        // is ignored here.
        subA.mkdirs();
    }

    /**
     * DEXTUploadX5 Argument Resolver 를 등록합니다.
     * @param argumentResolvers the resolvers to configure
     */
    @Override
    public void addArgumentResolvers(List<HandlerMethodArgumentResolver> argumentResolvers) {
        // Both resolvers are added to the list Spring MVC consults for controller method
        // parameters.
        argumentResolvers.add(new DEXTUploadX5ItemArgumentResolver());
        argumentResolvers.add(new DEXTUploadX5ListArgumentResolver());
    }

    /**
     * JKSpringExtensionUploadFilter 를 등록합니다.
     * @param context context "/" 경로를 찾기 위한 ServletContext
     * @return JKSpringExtensionUploadFilter
     */
    @Bean
    FilterRegistrationBean<JKSpringExtensionUploadFilter> filterRegistrationBean(ServletContext context) {
        FilterRegistrationBean<JKSpringExtensionUploadFilter> fb = new FilterRegistrationBean<JKSpringExtensionUploadFilter>();

        // Temp and default repository paths come from the same ServletContext as the license path,
        // so all of them live under the web application's real root.
        fb.addInitParameter("tempRepository", context.getRealPath("/files/temp"));
        fb.addInitParameter("defaultRepository", context.getRealPath("/files/store"));
        fb.addInitParameter("autoMakingDirectory", "true");
        fb.addInitParameter("enableCleaner", "true");
        // Extensions are given comma-separated, with no leading dots.
        fb.addInitParameter("whiteExtension", "jpg,gif,png,doc,xls,ppt,docx,xlsx,pptx,pdf,txt,zip,hwp,mp4");
        fb.addInitParameter("licenseFilePath", context.getRealPath("/license/brabevio.config"));

        JKSpringExtensionUploadFilter filter = new JKSpringExtensionUploadFilter();
        fb.setFilter(filter);

        // With only REQUEST, forwards, includes and error dispatches to these paths do not pass
        // through the filter.
        fb.setDispatcherTypes(DispatcherType.REQUEST);
        // Only these nine paths are filtered; any other URL bypasses the upload filter.
        fb.addUrlPatterns("/upload-simple", "/upload-metadata", "/upload-oraf", "/upload-orof", "/upload-files", "/upload-multiple", "/upload-folder", "/upload-exif", "/upload-extension");

        return fb;
    }


}
