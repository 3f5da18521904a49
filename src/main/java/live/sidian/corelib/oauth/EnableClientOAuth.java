package live.sidian.corelib.oauth;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import live.sidian.corelib.oauth.client.OAuthController;

import org.springframework.context.annotation.Import;

/**
 * 在使用OAuth功能的SpringBoot启动类加这个Annotation
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Import({OAuthController.class})
public @interface EnableClientOAuth {
}
