/*
 * Aspect that fetches a JPEG snapshot from each configured camera when a user logs in or a box is
 * opened, and names each image after who did what. Before-advice on command processing and on
 * courier deliver/collect calls, and after-returning advice on login, fill per-thread state.
 * afterLogin and afterOpenBox read that state through userTypePrefix to build the file name
 * prefix, then hand it to takePhotos. Camera settings come from the locker service's shadow
 * profile on first use, and no photos are taken until a host and at least one camera are present.
 */
package com.fenmera.elocker.console.core;

import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.fenmera.elocker.console.core.commands.ScannerDisable;
import com.fenmera.elocker.console.core.commands.ScannerEnable;
import com.fenmera.elocker.console.core.model.Courier;
import com.fenmera.elocker.console.core.model.Customer;
import com.fenmera.elocker.console.core.model.User;
import com.fenmera.elocker.console.core.service.ILockerService;
import com.fenmera.elocker.console.hardware.ILockerManager;
import com.fenmera.elocker.console.hardware.LockerBox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.FileCopyUtils;
import org.springframework.util.StringUtils;

@Component
@Aspect
public class CommandAOP {

	private static final Logger LOGGER = LoggerFactory.getLogger(CommandAOP.class);

	@Resource
	private ILockerService lockerService;

	/**
	 * Root folder for snapshots; each day's images go in a yyyy-MM-dd subfolder beneath it.
	 */
	@Value("${camera.source.path}")
	private String cameraSourcePath;

	/**
	 * Camera settings copied from the shadow profile by init(); they stay unset until init
	 * succeeds.
	 */
	private String cameraHost;
	private List<String> cameras;
	private String username;
	private String password;
	private OkHttpClient httpClient;
	/**
	 * Becomes true once an HTTP client is built; after that the profile is not read again.
	 */
	private Boolean init = false;

	/**
	 * Per-thread request state: the logged-in user, the parcel a courier is delivering or
	 * collecting, and the name of the command being processed. Photo names read these values on
	 * the same thread that set them.
	 */
	private ThreadLocal<User> user = new ThreadLocal<>();
	private ThreadLocal<String> courierParcelId = new ThreadLocal<>();
	private ThreadLocal<String> currentCommand = new ThreadLocal<>();

	@Before("execution(* com.fenmera.elocker.console.core.tcp.server.BaseJsonProcess+.process(*)) || "
			+ "execution(* com.fenmera.elocker.console.core.tcp.server.BaseAuthorizationCommand+.authorizationUser(*))")
	public void beforeExecuteCommand(JoinPoint jp) {
		// Scanner commands return before setting anything, so the previous command name stays in
		// place for this thread.
		if (jp.getTarget() instanceof ScannerDisable || jp.getTarget() instanceof ScannerEnable) {
			return;
		}

		// Without a Component annotation the command name is empty.
		Component annotation = jp.getTarget().getClass().getAnnotation(Component.class);
		if (null == annotation) {
			currentCommand.set("");
		} else {
			// turn a component name like "a/b/c" into "aBC"
			String[] temp = annotation.value().split("/");
			if (temp.length == 1) {
				currentCommand.set(annotation.value());
			} else {
				// For example "courier/deliver" splits to courier and deliver and becomes
				// "courierDeliver".
				StringBuilder sb = new StringBuilder(temp[0]);
				for (int i = 1; i < temp.length; i++) {
					sb.append(StringUtils.capitalize(temp[i]));
				}
				currentCommand.set(sb.toString());
			}
		}
		LOGGER.debug("the current command:{}", this.currentCommand.get());
	}

	@AfterReturning(value = "execution(* com.fenmera.elocker.console.core.tcp.server.BaseAuthorizationCommand+.authorizationUser(*)) && args(user)", returning = "returnValue")
	public void afterLogin(User user, User returnValue) {
		// Stores the returned user, not the argument, so a null return leaves no user and later
		// names use the admin prefix. The parcel id is cleared so one from an earlier session on
		// this thread is not reused.
		this.user.set(returnValue);
		courierParcelId.set(null);
		if (!init()) {
			return;
		}
		// The username comes from the login argument. Example: a courier logging in as u1 through
		// the command "courier/login" gives courier_courierLogin_u1_login.
		takePhotos(userTypePrefix() + "_" + user.getUsername() + "_login");
	}

	@After("bean(lockerManager) && args(box,listener)")
	public void afterOpenBox(LockerBox box, ILockerManager.BoxClosedListener listener) {
		if (!init()) {
			return;
		}
		User user = this.user.get();
		// with no user on this thread the name reads admin_null_openBox_...
		String username = null == user ? null : user.getUsername();
		String userTypePrefix = userTypePrefix();
		LOGGER.info("{}_{} open box, the box location is bayNum:{} boxNum{}",
				userTypePrefix, username, box.getBayNum(), box.getBoxNum());
		takePhotos(userTypePrefix + "_" + username
				+ "_openBox_" + box.getBayNum() + "_" + box.getBoxNum());
	}

	@Before("bean(courierDeliverServiceImpl) && args(courier,parcelId)")
	public void beforeCourierDeliverParcel(Courier courier, String parcelId) {
		// Recorded so that later box openings on this thread carry the parcel id in the photo
		// name.
		this.courierParcelId.set(parcelId);
	}

	@Before("bean(courierCollectServiceImpl) && args(courier,parcelId)")
	public void beforeCourierCollectParcel(Courier courier, String parcelId) {
		this.courierParcelId.set(parcelId);
	}

	/**
	 * Starts one thread per camera and returns at once; each thread fetches a JPEG over HTTP and
	 * writes it to the dated folder. The prefix is built by the caller because the ThreadLocal
	 * values are not visible inside these new threads.
	 */
	private void takePhotos(String filePrefix) {
		cameras.forEach(camera -> {
			new Thread(() -> {
				Request request = new Request.Builder()
						.url("http://" + cameraHost + "/axis-cgi/jpg/image.cgi?camera=" + camera).build();
				try (Response response = httpClient.newCall(request).execute()) {
					if (response.isSuccessful()) {
						DateTime date = new DateTime();
						// Example: prefix admin_u1_login and camera 2 give
						// admin_u1_login_<millis>_camera2.jpg.
						String filename = filePrefix + "_" + date.getMillis() + "_camera" + camera + ".jpg";
						File directory = new File(cameraSourcePath + File.separator + DateTimeFormat
								.forPattern("yyyy-MM-dd").print(date));
						File file = new File(directory, filename);
						// Resolves both paths and rejects a name that lands outside the dated
						// folder, such as one carrying ../ from a username.
						if (!file.getCanonicalFile().toPath().startsWith(directory.getCanonicalFile().toPath())) {
							LOGGER.warn("camera" + camera + " photo file name is not valid: " + filename);
							response.close();
							return;
						}
						// Creates the dated folder on the first photo of the day.
						if (!file.getParentFile().exists()) {
							file.getParentFile().mkdirs();
						}
						FileOutputStream outputStream = new FileOutputStream(file);
						FileCopyUtils.copy(response.body().byteStream(), outputStream);
					} else {
						LOGGER.warn(filePrefix + "_camera" + camera + " take photo error, the http response is " + response.code() + ". The url is" + request.url());
					}
				} catch (IOException e) {
					LOGGER.error(filePrefix + "_camera" + camera + " take photo error", e);
				}
			}).start();
		});
	}

	/**
	 * Courier: courier_<command>, plus _<parcelId> when one is set. Customer: customer_<parcelId>.
	 * Anything else, including no user, gives admin.
	 */
	private String userTypePrefix() {
		User user = this.user.get();
		if (user instanceof Courier) {
			if (null != courierParcelId.get()) {
				return "courier_" + currentCommand.get()
						+ "_" + this.courierParcelId.get();
			}
			return "courier_" + currentCommand.get();
		} else if (user instanceof Customer) {
			return "customer_" + ((Customer) user).getParcelId();
		} else {
			return "admin";
		}
	}

	/**
	 * While cameras are missing this re-reads the shadow profile on every call, so settings that
	 * arrive later are picked up; a missing host or an empty camera list keeps it false.
	 */
	private boolean init() {
		if (this.init) {
			return this.init;
		}
		this.cameraHost = this.lockerService.getShadowProfile().getCameraHost();
		this.cameras = this.lockerService.getShadowProfile().getCameras();
		this.username = this.lockerService.getShadowProfile().getCameraUsername();
		this.password = this.lockerService.getShadowProfile().getCameraPassword();

		if (null == cameraHost || CollectionUtils.isEmpty(this.cameras)) {
			this.init = false;
			return this.init;
		}

		// Digest credentials; the decorator and the interceptor share one cache so later requests
		// to the host can send authorization without first waiting for a new challenge.
		final DigestAuthenticator authenticator = new DigestAuthenticator(new Credentials(username, password));
		final Map<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();
		this.httpClient = new OkHttpClient.Builder()
				.authenticator(new CachingAuthenticatorDecorator(authenticator, authCache))
				.addInterceptor(new AuthenticationCacheInterceptor(authCache)).build();
		this.init = true;
		return this.init;
	}
}
