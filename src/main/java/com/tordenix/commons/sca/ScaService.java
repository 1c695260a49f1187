/*
 * Talks to the project generator at start.aliyun.com over Apache HttpClient's fluent API.
 * getProjectMetadata fetches the option metadata and deserializes it into ScaMetadata.
 * generateProject sends the user's choices as query parameters and saves the returned archive to
 * disk. The two calls share no state, so they can be made in any order.
 */
package com.tordenix.commons.sca;

import com.tordenix.commons.sca.entity.GeneratorModel;
import com.tordenix.commons.sca.entity.ScaMetadata;
import com.tordenix.commons.util.ExtendParamsUtils;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.util.EntityUtils;
import org.springframework.util.ObjectUtils;

public class ScaService {

    public ScaMetadata getProjectMetadata() throws IOException, URISyntaxException {
        String url = "https://start.aliyun.com/";
        // The body is always decoded as UTF-8 whatever charset the response declares.
        String responseContent = Request.Get(url).execute().handleResponse(new ResponseHandler<String>() {
            @Override
            public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
                return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            }
        });

        ObjectMapper objectMapper = new ObjectMapper();
        // With FAIL_ON_UNKNOWN_PROPERTIES on, ScaMetadata's own ignoreUnknown annotation still
        // accepts extra top-level keys. Nested types fail on unknown keys unless they or their
        // superclasses carry the same annotation.
        return objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true).readValue(responseContent, ScaMetadata.class);
    }

    /**
     * Returns dir/project.zip holding the response body. A null model is rejected before any
     * network call.
     */
    public File generateProject(GeneratorModel generatorModel, String dir) throws URISyntaxException, IOException {
        if (generatorModel == null) {
            throw new RuntimeException("GeneratorModel is null");
        }

        // The action is appended straight after the trailing slash, so it should not start with
        // one itself.
        String url = "https://start.aliyun.com/" + generatorModel.getAction();
        URIBuilder uriBuilder = new URIBuilder(url);
        // Query values are percent-encoded with the platform default charset, not a fixed UTF-8.
        uriBuilder.setCharset(Charset.defaultCharset());
        uriBuilder.addParameter("language", generatorModel.getLanguage());
        uriBuilder.addParameter("javaVersion", generatorModel.getJavaVersion());
        uriBuilder.addParameter("type", generatorModel.getType());
        uriBuilder.addParameter("packaging", generatorModel.getPackaging());
        // The base directory is always "project", whatever the model says.
        uriBuilder.addParameter("baseDir", "project");
        uriBuilder.addParameter("packageName", generatorModel.getPackageName());
        uriBuilder.addParameter("bootVersion", generatorModel.getBootVersion());
        uriBuilder.addParameter("groupId", generatorModel.getGroupId());
        uriBuilder.addParameter("description", generatorModel.getDescription());
        uriBuilder.addParameter("artifactId", generatorModel.getArtifactId());
        uriBuilder.addParameter("name", generatorModel.getName());
        // Dependencies are sent as one comma-separated value, for example ["web","nacos"] becomes
        // "web,nacos".
        uriBuilder.addParameter("dependencies", StringUtils.join(generatorModel.getDependencies(), ","));

        Request request = Request.Get(uriBuilder.build());
        request.setHeader("Accept", "*/*");
        request.setHeader("Accept-Encoding", "gzip, deflate, br");
        generateUserAgent(request);

        // Any existing project.zip in dir is removed and recreated, so each call overwrites the
        // previous archive.
        File file = new File(dir, "project.zip");
        if (file.exists()) {
            file.delete();
        }
        file.createNewFile();
        request.execute().saveContent(file);
        return file;
    }

    /**
     * Adds a User-Agent header only when ExtendParamsUtils yields a non-empty version. Otherwise
     * the client's default agent is sent.
     */
    private void generateUserAgent(Request request) {
        String version = ExtendParamsUtils.readParams(String.class);
        if(ObjectUtils.isEmpty(version)) {
            return;
        }
        request.setHeader("User-Agent", getUserAgentValue(version));
    }

    /**
     * Joins without a separator, for example version "1.2" gives "CloudToolkit1.2".
     */
    private String getUserAgentValue(String version) {
        return "CloudToolkit" + version;
    }
}
