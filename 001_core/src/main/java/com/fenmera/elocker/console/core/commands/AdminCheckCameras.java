/*
 * Captures one JPEG still from each configured camera over HTTP with digest authentication, saves
 * each still under the user's home directory and returns the absolute paths of the files written.
 * Host, camera list and credentials come from the locker service's shadow profile. A null host or
 * an empty camera list returns an empty list before any request is made. One OkHttp client serves
 * all cameras, so a digest challenge answered for the first camera can be reused for the rest. A
 * camera whose request fails or answers with a non-success status is logged and left out, so the
 * result can be shorter than the camera list.
 */
package com.fenmera.elocker.console.core.commands;

import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.fenmera.elocker.console.core.service.ILockerService;
import com.fenmera.elocker.console.core.tcp.server.BaseServiceCommand;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.FileCopyUtils;

@Component("admin/check/cameras")
public class AdminCheckCameras extends BaseServiceCommand<String, List<String>> {
    private static final Logger LOGGER = LoggerFactory.getLogger(AdminCheckCameras.class);
    @Resource
    private ILockerService lockerService;
    /**
     * Read once when the bean is built. Each still is named camera_<id>.jpg directly under this
     * directory, so camera "2" writes <home>/camera_2.jpg and replaces the still from the previous
     * run.
     */
    private String userHome = System.getProperty("user.home");

    @Override
    public Class<String> getParameterClass() {
        return String.class;
    }

    @Override
    public List<String> process(String parameter) throws Exception {
        String cameraHost = lockerService.getShadowProfile().getCameraHost();
        List<String> cameras = lockerService.getShadowProfile().getCameras();
        String username = lockerService.getShadowProfile().getCameraUsername();
        String password = lockerService.getShadowProfile().getCameraPassword();
        // Only the host and the camera list are checked here; a null username or password still
        // goes on to build the authenticator.
        if (null == cameraHost || CollectionUtils.isEmpty(cameras)) {
            return new ArrayList<>(0);
        }
        DigestAuthenticator authenticator = new DigestAuthenticator(new Credentials(username, password));
        // The decorator and the interceptor share this map: the decorator stores the authenticator
        // after a 401 challenge, and the interceptor uses the stored one to authorize later
        // requests up front.
        Map<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .authenticator(new CachingAuthenticatorDecorator(authenticator, authCache))
                .addInterceptor(new AuthenticationCacheInterceptor(authCache))
                .build();

        List<String> files = new ArrayList<>(cameras.size());
        // Cameras are fetched one at a time on the calling thread, in list order.
        cameras.forEach(camera -> {
            Request request = new Request.Builder()
                    .url("http://" + cameraHost + "/axis-cgi/jpg/image.cgi?camera=" + camera)
                    .build();
            // Try-with-resources closes the response and its body on every branch, including after
            // a failed status.
            try (Response response = httpClient.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    File file = new File(userHome + File.separator + "camera_" + camera + ".jpg");
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    FileOutputStream outputStream = new FileOutputStream(file);
                    FileCopyUtils.copy(response.body().byteStream(), outputStream);
                    // The path is added only after the copy finishes; an IOException during the
                    // copy skips the add and goes to the catch below.
                    files.add(file.getAbsolutePath());
                } else {
                    LOGGER.warn("camera" + camera + " take photo error, the http response is " + response.code() + ". The url is" + request.url());
                }
            } catch (IOException e) {
                LOGGER.error("camera" + camera + " take photo error", e);
            }
        });
        return files;
    }
}
