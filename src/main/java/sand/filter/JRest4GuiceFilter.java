package sand.filter;

/**
 * web.xml中注册的REST地址过滤器
 */
public class JRest4GuiceFilter extends AbstractJRest4GuiceFilter {
}
