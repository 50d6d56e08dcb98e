/*
 * Root Spring configuration for the console core. It scans the core package for components, loads
 * info.properties for ${} values, and switches on AspectJ-style aspects with class-based proxies
 * so advice also applies to beans without interfaces. It defines the hardware managers, TCP
 * server, notification service, REST client, cloud service wrapper, event bus and login/sync
 * interceptor, and gives several of them start and stop hooks tied to the container lifecycle. The
 * singleton event bus is the same instance injected into both the server and the interceptor.
 */
package com.fenmera.elocker.console.core;

import com.fenmera.elocker.console.core.model.LockerBoxSize;
import com.fenmera.elocker.console.core.rest.RestClient;
import com.fenmera.elocker.console.core.rest.service.LockerCloudServiceWrapper;
import com.fenmera.elocker.console.core.tcp.server.LockerServer;
import com.fenmera.elocker.console.hardware.ILockerManager;
import com.fenmera.elocker.console.hardware.IScannerManager;
import com.fenmera.elocker.console.hardware.LockerManagerImpl;
import com.fenmera.elocker.console.hardware.ManagedEventBus;
import com.fenmera.elocker.console.hardware.ScannerManagerImpl;
import com.fenmera.elocker.console.notification.INotificationService;
import com.fenmera.elocker.console.notification.NotificationServiceImpl;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

@Configuration // mark a class as configuration
@ComponentScan("com.fenmera.elocker.console.core")
@PropertySource("classpath:info.properties")
@EnableAspectJAutoProxy(proxyTargetClass = true)
public class SpringConfig {
	private static final Logger LOGGER = LoggerFactory.getLogger(SpringConfig.class);

	/**
	 * Returns the hardware address of the interface holding the local host address, as lowercase
	 * hex pairs joined by "-". For example, bytes 0x0A and 0xFF give "0a-ff". Returns null if the
	 * host lookup fails or the address has no interface with a hardware address.
	 */
	@Bean(name = "macAddress")
	public String macAddress() {
		InetAddress ip = null;
		try {
			ip = InetAddress.getLocalHost();
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Current IP address: {}", ip.getHostAddress());
			}

			NetworkInterface network = NetworkInterface.getByInetAddress(ip);

			byte[] mac = null == network ? null : network.getHardwareAddress();
			if (null == mac) {
				return null;
			}

			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < mac.length; i++) {
				// %02X prints each byte as two uppercase hex digits, and a negative byte such as
				// -1 shows as FF. A dash follows every byte but the last, and the result is
				// lowercased below.
				sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
			}

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Current MAC address : {}", sb.toString().toLowerCase());
			}
			return sb.toString().toLowerCase();
		} catch (UnknownHostException e) {
			LOGGER.error(e.getMessage(), e);
		} catch (SocketException e) {
			LOGGER.error(e.getMessage(), e);
		}
		// Reached only after a lookup exception has been logged.
		return null;
	}

	@Bean(name = "version")
	public Integer version(@Value("${sdk.version}") String versionCode, @Value("${version.regex}") String versionRegex) {
		// Example: 1.2.3 gives 1*10000 + 2*100 + 3 = 10203, and 11.11.11 gives 111111. The three
		// indexes rely on the regex requiring three dot-separated numbers, and the ordering holds
		// only while the second and third parts stay below 100.
		if (versionCode.matches(versionRegex)) {
			String[] temp = versionCode.split("\\.");
			return Integer.parseInt(temp[0]) * 10000 + Integer.parseInt(temp[1]) * 100 + Integer.parseInt(temp[2]);
		} else {
			throw new RuntimeException("the version code must be like: 0.1.1 or 11.11.11");
		}
	}

	/**
	 * Spring calls stop on the locker manager when the context closes.
	 */
	@Bean(destroyMethod = "stop")
	public ILockerManager lockerManager() {
		return new LockerManagerImpl();
	}

	@Bean(destroyMethod = "disconnect")
	public IScannerManager scannerManager() {
		return new ScannerManagerImpl();
	}

	/**
	 * Spring starts the server right after creating it and stops it on shutdown.
	 */
	@Bean(initMethod = "start", destroyMethod = "stop")
	public LockerServer lockerServer(ManagedEventBus eventBus) {
		return new LockerServer(eventBus);
	}

	@Bean(initMethod = "start", destroyMethod = "stop")
	public INotificationService notificationService() {
		return new NotificationServiceImpl();
	}

	@Bean
	public RestClient restClient() {
		return new RestClient();
	}

	@Bean(name = "lockerCloudService")
	public LockerCloudServiceWrapper lockerCloudService(RestClient client) {
		return new LockerCloudServiceWrapper(client);
	}

	@Bean(name = "lockerBoxSizes")
	public List<LockerBoxSize> lockerBoxSizes(LockerCloudServiceWrapper lockerCloudService) {
		// Box sizes are fetched from the cloud service once, when this bean is created, and shared
		// as a list bean.
		return lockerCloudService.listLockerBoxSizes();
	}

	@Bean
	public ManagedEventBus eventBus() {
		return new ManagedEventBus();
	}

	@Bean
	public PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
		return new PropertySourcesPlaceholderConfigurer();
	}

	@Bean
	public LoginAndSyncInterceptor loginAndSyncInterceptor(ManagedEventBus eventBus) {
		return new LoginAndSyncInterceptor(eventBus);
	}
}
