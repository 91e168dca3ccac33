/*
 * Checks the servlet-side providers against request, response, session and context objects built
 * as dynamic proxies: ServletResourceProvider pulls pages of the same web application through the
 * request's dispatcher, and DefaultResourceProvider reads absolute paths from a servlet context.
 * Every path the request is asked to dispatch is recorded in dispatched, so a test can prove which
 * URLs were served in-process.
 */
package org.wellarel.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;

class ServletProvidersTest {

    private final List<String> dispatched = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        // Any method the handler does not name returns null, so each proxy only answers the calls
        // a test relies on.
        return (T) Proxy.newProxyInstance(ServletProvidersTest.class.getClassLoader(), new Class[] { type }, handler);
    }

    // a request to localhost of the web application "/app" whose pages write "page <path>"; "/secret" sends 403
    private HttpServletRequest request(HttpSession session) {
        return proxy(HttpServletRequest.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getContextPath":
                    return "/app";
                case "getServerName":
                    return "localhost";
                case "getSession":
                    return session;
                case "getRequestDispatcher":
                    // Records the path the provider asked for, already stripped of scheme, host
                    // and the /app context.
                    String path = (String) a[0];
                    dispatched.add(path);
                    return proxy(RequestDispatcher.class, (p2, m2, a2) -> {
                        // Whichever dispatcher method is called, its second argument is the
                        // response to write into, as in include and forward.
                        HttpServletResponse resp = (HttpServletResponse) a2[1];
                        if (path.startsWith("/secret")) {
                            resp.sendError(403);
                        } else {
                            resp.getWriter().print("page " + path);
                        }
                        return null;
                    });
                default:
                    return null;
            }
        });
    }

    private static HttpServletResponse response() {
        return proxy(HttpServletResponse.class, (p, m, a) -> "getCharacterEncoding".equals(m.getName()) ? "UTF-8" : null);
    }

    @Test
    void resourcesOfTheWebApplicationAreIncludedThroughTheRequest() throws IOException {
        HttpSession session = proxy(HttpSession.class, (p, m, a) -> "getId".equals(m.getName()) ? "S1" : null);
        ServletResourceProvider rp = new ServletResourceProvider();
        rp.setHttpRequest(request(session), response());

        // The port 8080 in the URL does not stop it from matching the request's server, so the
        // page is dispatched and its written text returned.
        byte[] bytes = rp.getResourceAsBytes("http://localhost:8080/app/img/chart.jsp?id=4", false);

        assertEquals("page /img/chart.jsp?id=4", new String(bytes, StandardCharsets.UTF_8));
        // A 403 sent by the dispatched page becomes an IOException.
        assertThrows(IOException.class, () -> rp.getResourceAsBytes("http://localhost/app/secret.png", false));
        // a URL of another host is read from that host, not dispatched in this application
        assertThrows(IOException.class, () -> rp.getResourceAsBytes("http://127.0.0.1:1/app/img/logo.png", false));
        // Only two dispatches happened, so the third URL never went through the request.
        assertEquals(List.of("/img/chart.jsp?id=4", "/secret.png"), dispatched);
        assertEquals("S1", ServletResourceProvider.getSessionId(request(session)));
        // With no session the id is null rather than an error.
        assertNull(ServletResourceProvider.getSessionId(request(null)));
    }

    @Test
    void absolutePathsAreReadFromTheServletContext() throws IOException {
        ServletContext context = proxy(ServletContext.class, (p, m, a) ->
                "getResourceAsStream".equals(m.getName()) && "/css/site.css".equals(a[0])
                        ? new ByteArrayInputStream("p{}".getBytes(StandardCharsets.US_ASCII)) : null);
        DefaultResourceProvider rp = new DefaultResourceProvider();
        rp.setServletContext(context);

        // A leading-slash path is read from the servlet context's resources; a null stream from
        // the context becomes an IOException.
        assertArrayEquals("p{}".getBytes(StandardCharsets.US_ASCII), rp.getResourceAsBytes("/css/site.css", false));
        assertThrows(IOException.class, () -> rp.getResourceAsBytes("/css/none.css", false));
    }
}
