/*
 * Runtime-retained class marker giving the integration type a controller serves; only classes
 * whose type matches the handler's are instantiated.
 */
package br.com.zenmeren.http.integrador.v2.annotations;

import br.com.zenmeren.http.integrador.enums.TipoIntegracaoHttp;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface HttpController {

    TipoIntegracaoHttp tipoIntegracao();

}
