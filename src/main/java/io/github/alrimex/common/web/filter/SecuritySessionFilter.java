/*
 * Lets a request continue down the filter chain only when its servlet path starts with a
 * configured except prefix or its HTTP session holds a user object. Otherwise, ajax requests get a
 * timeout header with the sessionOutPage value as the body, and other requests are redirected to
 * that value.
 */
package io.github.alrimex.common.web.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecuritySessionFilter implements Filter {

    protected static Logger logger = LoggerFactory.getLogger(SecuritySessionFilter.class);

    public static final String SESSION_ATTRIBUTE_USER = "user";

    /**
     * Null until the container calls init, so doFilter depends on init having run first.
     */
    private FilterConfig config = null;

    @Override
    public void destroy() {

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;
        String sessionOutPage = config.getInitParameter("sessionOutPage");
        boolean validateSession = true;
        //对于不进行session检测的路径进行排除,例如对登录页面进行超时登录
        String except = config.getInitParameter("except");
        if (StringUtils.isNotBlank(except)) {
            // Entries are not trimmed. With "/login,/static" the prefixes are "/login" and
            // "/static", and "/login.do" also matches because the test is a prefix match.
            String[] exceptPaths = except.split(",");
            for (String exceptPath : exceptPaths) {
                if (req.getServletPath().startsWith(exceptPath)) {
                    validateSession = false;
                    break;
                }
            }
        }
        if (validateSession) {
            // getSession() creates a session when none exists, so a first request without a
            // session is treated as timed out.
            if (req.getSession().getAttribute(SESSION_ATTRIBUTE_USER) == null) {
                String requestType = req.getHeader("Request-type");
                String requestTypeAjax = "ajax";
                if (requestType != null && requestType.equals(requestTypeAjax)) {
                    // Ajax callers can read this header instead of following a redirect.
                    res.setHeader("sessionstatus", "timeout");
                    res.getWriter().print(sessionOutPage);
                    res.flushBuffer();
                } else {
                    res.sendRedirect(sessionOutPage);
                }
            } else {
                chain.doFilter(request, response);
            }
        } else {
            chain.doFilter(request, response);
        }
    }

    @Override
    public void init(FilterConfig config) throws ServletException {
        this.config = config;
    }
}
