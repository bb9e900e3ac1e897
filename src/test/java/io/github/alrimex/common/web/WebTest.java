/*
 * Tests SecuritySessionFilter and FieldTrimDeserializer with Spring mock servlet and Jackson
 * objects. The filter helper initialises a new filter as a container would, with a login page and
 * a list of excepted paths, then runs one request through it. The session test covers four cases:
 * a logged-in request passes, an anonymous page request is redirected, an ajax request gets a
 * timeout header and the login page in the body, and an excepted path passes without a session.
 * The second test registers the trimming deserializer for strings and reads a JSON map.
 */
package io.github.alrimex.common.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.github.alrimex.common.web.filter.SecuritySessionFilter;
import io.github.alrimex.common.web.mvc.FieldTrimDeserializer;

import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class WebTest {

    /** Runs the filter as a container does and returns the response; chain holds what passed. */
    private static MockHttpServletResponse filter(MockHttpServletRequest request, MockFilterChain chain)
            throws Exception {
        MockFilterConfig config = new MockFilterConfig();
        // The page that requests without a user are sent to.
        config.addInitParameter("sessionOutPage", "/login.html");
        // Comma-separated path prefixes that pass without a session, so /static/a.css matches
        // "/static/".
        config.addInitParameter("except", "/login,/static/");
        SecuritySessionFilter filter = new SecuritySessionFilter();
        filter.init(config);
        MockHttpServletResponse response = new MockHttpServletResponse();
        filter.doFilter(request, response, chain);
        return response;
    }

    @Test
    void sessionFilter() throws Exception {
        MockHttpServletRequest withUser = new MockHttpServletRequest("GET", "/app/page");
        withUser.setServletPath("/app/page");
        // Storing any value under this attribute makes the request count as logged in.
        withUser.getSession().setAttribute(SecuritySessionFilter.SESSION_ATTRIBUTE_USER, "u");
        MockFilterChain chain = new MockFilterChain();
        filter(withUser, chain);
        // The mock chain records the request only when the filter passes it on.
        assertNotNull(chain.getRequest());

        MockHttpServletRequest anonymous = new MockHttpServletRequest("GET", "/app/page");
        anonymous.setServletPath("/app/page");
        chain = new MockFilterChain();
        // A plain request without a user is redirected to the login page, and the chain is never
        // called.
        assertEquals("/login.html", filter(anonymous, chain).getRedirectedUrl());
        assertNull(chain.getRequest());

        MockHttpServletRequest ajax = new MockHttpServletRequest("POST", "/app/data");
        ajax.setServletPath("/app/data");
        // Marking the request as ajax makes the filter answer with a header and a body instead of
        // a redirect.
        ajax.addHeader("Request-type", "ajax");
        MockHttpServletResponse response = filter(ajax, new MockFilterChain());
        assertEquals("timeout", response.getHeader("sessionstatus"));
        assertEquals("/login.html", response.getContentAsString());
        assertNull(response.getRedirectedUrl());

        MockHttpServletRequest excepted = new MockHttpServletRequest("GET", "/static/a.css");
        excepted.setServletPath("/static/a.css");
        chain = new MockFilterChain();
        filter(excepted, chain);
        assertNotNull(chain.getRequest());
    }

    @Test
    void fieldTrimDeserializerTrimsStrings() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        // Registered for String, so every string value in the JSON goes through the deserializer.
        mapper.registerModule(new SimpleModule().addDeserializer(String.class, new FieldTrimDeserializer(String.class)));
        Map<String, String> map = mapper.readValue("{\"a\":\"  a b  \",\"b\":null}",
                                                   new TypeReference<Map<String, String>>() {});
        // Only the leading and trailing spaces are removed; the inner space stays.
        assertEquals("a b", map.get("a"));
        // A JSON null stays null instead of becoming an empty string.
        assertNull(map.get("b"));
    }
}
