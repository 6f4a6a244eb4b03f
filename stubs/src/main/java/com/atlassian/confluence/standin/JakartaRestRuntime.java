package com.atlassian.confluence.standin;

import java.lang.annotation.Annotation;
import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import jakarta.ws.rs.SeBootstrap;
import jakarta.ws.rs.core.Application;
import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.EntityPart;
import jakarta.ws.rs.core.EntityTag;
import jakarta.ws.rs.core.GenericType;
import jakarta.ws.rs.core.Link;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.NewCookie;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriBuilder;
import jakarta.ws.rs.core.Variant;
import jakarta.ws.rs.ext.RuntimeDelegate;

/**
 * Stand-in of the host's REST container (jakarta.ws.rs): builds the {@link Response}s resources return
 * (status, entity, headers), which the host loader prints. The rest of the JAX-RS runtime is not offered.
 */
public class JakartaRestRuntime extends RuntimeDelegate {

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("not offered by the host stand-in");
    }

    @Override
    public UriBuilder createUriBuilder() {
        throw unsupported();
    }

    @Override
    public Response.ResponseBuilder createResponseBuilder() {
        return new Builder();
    }

    @Override
    public Variant.VariantListBuilder createVariantListBuilder() {
        throw unsupported();
    }

    @Override
    public <T> T createEndpoint(Application application, Class<T> endpointType) {
        throw unsupported();
    }

    @Override
    public <T> HeaderDelegate<T> createHeaderDelegate(Class<T> type) {
        return new HeaderDelegate<T>() {
            @Override
            public T fromString(String value) {
                throw unsupported();
            }

            @Override
            public String toString(T value) {
                return String.valueOf(value);
            }
        };
    }

    @Override
    public Link.Builder createLinkBuilder() {
        throw unsupported();
    }

    @Override
    public SeBootstrap.Configuration.Builder createConfigurationBuilder() {
        throw unsupported();
    }

    @Override
    public CompletionStage<SeBootstrap.Instance> bootstrap(Application application, SeBootstrap.Configuration configuration) {
        throw unsupported();
    }

    @Override
    public CompletionStage<SeBootstrap.Instance> bootstrap(Class<? extends Application> application,
            SeBootstrap.Configuration configuration) {
        throw unsupported();
    }

    @Override
    public EntityPart.Builder createEntityPartBuilder(String partName) {
        throw unsupported();
    }

    /** A response: status, entity and headers. */
    static final class Answer extends Response {
        private final int status;
        private final Object entity;
        private final MultivaluedMap<String, Object> headers;

        Answer(int status, Object entity, MultivaluedMap<String, Object> headers) {
            this.status = status;
            this.entity = entity;
            this.headers = headers;
        }

        @Override public int getStatus() { return status; }
        @Override public StatusType getStatusInfo() { return Status.fromStatusCode(status); }
        @Override public Object getEntity() { return entity; }
        @Override public <T> T readEntity(Class<T> type) { return type.cast(entity); }
        @Override public <T> T readEntity(GenericType<T> type) { throw unsupported(); }
        @Override public <T> T readEntity(Class<T> type, Annotation[] annotations) { return type.cast(entity); }
        @Override public <T> T readEntity(GenericType<T> type, Annotation[] annotations) { throw unsupported(); }
        @Override public boolean hasEntity() { return entity != null; }
        @Override public boolean bufferEntity() { return false; }
        @Override public void close() { }
        @Override public MediaType getMediaType() { return (MediaType) headers.getFirst("Content-Type"); }
        @Override public Locale getLanguage() { return (Locale) headers.getFirst("Content-Language"); }
        @Override public int getLength() { return -1; }
        @Override public Set<String> getAllowedMethods() { return Set.of(); }
        @Override public Map<String, NewCookie> getCookies() { return Map.of(); }
        @Override public EntityTag getEntityTag() { return (EntityTag) headers.getFirst("ETag"); }
        @Override public Date getDate() { return (Date) headers.getFirst("Date"); }
        @Override public Date getLastModified() { return (Date) headers.getFirst("Last-Modified"); }
        @Override public URI getLocation() { return (URI) headers.getFirst("Location"); }
        @Override public Set<Link> getLinks() { return Set.of(); }
        @Override public boolean hasLink(String relation) { return false; }
        @Override public Link getLink(String relation) { return null; }
        @Override public Link.Builder getLinkBuilder(String relation) { return null; }
        @Override public MultivaluedMap<String, Object> getMetadata() { return headers; }

        @Override
        public MultivaluedMap<String, String> getStringHeaders() {
            MultivaluedMap<String, String> strings = new MultivaluedHashMap<>();
            headers.forEach((name, values) -> values.forEach(value -> strings.add(name, String.valueOf(value))));
            return strings;
        }

        @Override
        public String getHeaderString(String name) {
            Object value = headers.getFirst(name);
            return value == null ? null : String.valueOf(value);
        }
    }

    /** Builds an {@link Answer}. */
    static final class Builder extends Response.ResponseBuilder {
        private int status = 200;
        private Object entity;
        private final MultivaluedMap<String, Object> headers = new MultivaluedHashMap<>();

        @Override public Response build() { return new Answer(status, entity, headers); }

        @Override
        public Response.ResponseBuilder clone() {
            Builder copy = new Builder();
            copy.status = status;
            copy.entity = entity;
            copy.headers.putAll(headers);
            return copy;
        }

        @Override public Response.ResponseBuilder status(int code) { status = code; return this; }
        @Override public Response.ResponseBuilder status(int code, String reason) { status = code; return this; }
        @Override public Response.ResponseBuilder entity(Object value) { entity = value; return this; }
        @Override public Response.ResponseBuilder entity(Object value, Annotation[] annotations) { entity = value; return this; }
        @Override public Response.ResponseBuilder allow(String... methods) { return header("Allow", String.join(",", methods)); }
        @Override public Response.ResponseBuilder allow(Set<String> methods) { return header("Allow", String.join(",", methods)); }
        @Override public Response.ResponseBuilder cacheControl(CacheControl control) { return header("Cache-Control", control); }
        @Override public Response.ResponseBuilder encoding(String encoding) { return header("Content-Encoding", encoding); }

        @Override
        public Response.ResponseBuilder header(String name, Object value) {
            if (value == null) {
                headers.remove(name);
            } else {
                headers.add(name, value);
            }
            return this;
        }

        @Override
        public Response.ResponseBuilder replaceAll(MultivaluedMap<String, Object> all) {
            headers.clear();
            if (all != null) {
                headers.putAll(all);
            }
            return this;
        }

        @Override public Response.ResponseBuilder language(String language) { return header("Content-Language", Locale.forLanguageTag(language)); }
        @Override public Response.ResponseBuilder language(Locale language) { return header("Content-Language", language); }
        @Override public Response.ResponseBuilder type(MediaType type) { return header("Content-Type", type); }
        @Override public Response.ResponseBuilder type(String type) { return header("Content-Type", MediaType.valueOf(type)); }
        @Override public Response.ResponseBuilder variant(Variant variant) { throw unsupported(); }
        @Override public Response.ResponseBuilder contentLocation(URI location) { return header("Content-Location", location); }
        @Override public Response.ResponseBuilder cookie(NewCookie... cookies) { throw unsupported(); }
        @Override public Response.ResponseBuilder expires(Date expires) { return header("Expires", expires); }
        @Override public Response.ResponseBuilder lastModified(Date lastModified) { return header("Last-Modified", lastModified); }
        @Override public Response.ResponseBuilder location(URI location) { return header("Location", location); }
        @Override public Response.ResponseBuilder tag(EntityTag tag) { return header("ETag", tag); }
        @Override public Response.ResponseBuilder tag(String tag) { return header("ETag", new EntityTag(tag)); }
        @Override public Response.ResponseBuilder variants(Variant... variants) { throw unsupported(); }
        @Override public Response.ResponseBuilder variants(List<Variant> variants) { throw unsupported(); }
        @Override public Response.ResponseBuilder links(Link... links) { throw unsupported(); }
        @Override public Response.ResponseBuilder link(URI uri, String rel) { throw unsupported(); }
        @Override public Response.ResponseBuilder link(String uri, String rel) { throw unsupported(); }
    }
}
