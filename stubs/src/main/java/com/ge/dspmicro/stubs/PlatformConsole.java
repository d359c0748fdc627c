package com.ge.dspmicro.stubs;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.cloud.gateway.api.ICloudGateway;
import com.ge.dspmicro.commandhandler.machine.api.internal.IMachineComm;
import com.ge.dspmicro.device.api.getlogs.ILogsHandler;
import com.ge.predixmachine.datamodel.commandcomm.EdgeCommand;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;

/**
 * Stands in for the device platform program: its command channel from the cloud, its log
 * retrieval and its enrollment, driven from standard input. Lines:
 * <ul>
 * <li>{@code <COMMAND> [name=value ...]} hands a new EdgeCommand to the IMachineComm of that name;</li>
 * <li>{@code logs} prints each logs handler's name and file names;</li>
 * <li>{@code log <handler> <file>} prints that file's content;</li>
 * <li>{@code enroll} posts the enrollment event;</li>
 * <li>{@code quit} or the end of input stops the framework.</li>
 * </ul>
 * Each OPENVPN_STATE_CHANGE event is printed.
 */
@Component(immediate = true, provide = {EventHandler.class}, properties = {"event.topics=OPENVPN_STATE_CHANGE"})
public class PlatformConsole implements EventHandler, Runnable {

	private static final String ENROLLED_TOPIC = "com/ge/dspmicro/device/ClientIdentity/ENROLLED";

	private final Map<String, IMachineComm> machineComms = new ConcurrentHashMap<>();
	private final Map<String, ILogsHandler> logsHandlers = new ConcurrentHashMap<>();
	private ICloudGateway cloudGateway;
	private EventAdmin eventAdmin;
	private BundleContext bundleContext;

	@Activate
	public void activate(ComponentContext ctx) {
		bundleContext = ctx.getBundleContext();
		Thread reader = new Thread(this, "platform-console");
		reader.setDaemon(true);
		reader.start();
	}

	@Override
	public void run() {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		try {
			String line;
			while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
				try {
					execute(line.trim().split("\\s+"));
				} catch (Exception e) {
					System.out.println("ERROR " + e);
				}
			}
		} catch (IOException e) {
			System.out.println("ERROR " + e);
		}
		try {
			bundleContext.getBundle(0).stop();
		} catch (BundleException | IllegalStateException e) {
			System.out.println("ERROR " + e);
		}
	}

	private void execute(String[] words) throws IOException {
		if (words[0].isEmpty()) {
			return;
		}
		if (words[0].equals("logs")) {
			for (ILogsHandler handler : logsHandlers.values()) {
				System.out.println("LOGS " + handler.getHandlerName() + " " + Arrays.toString(handler.getLogFileNames()));
			}
		} else if (words[0].equals("log") && words.length == 3) {
			printLog(words[1], words[2]);
		} else if (words[0].equals("enroll")) {
			eventAdmin.postEvent(new Event(ENROLLED_TOPIC, new HashMap<String, Object>()));
		} else if (machineComms.containsKey(words[0])) {
			EdgeCommand.Builder command = EdgeCommand.newBuilder().setId(UUID.randomUUID().toString()).setCommand(words[0]);
			for (String param : Arrays.copyOfRange(words, 1, words.length)) {
				String[] nameValue = param.split("=", 2);
				command.putParams(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
			}
			machineComms.get(words[0]).doCommand(command.build(), cloudGateway, new StringBuffer());
		} else {
			System.out.println("UNKNOWN " + words[0]);
		}
	}

	private void printLog(String handlerName, String fileName) throws IOException {
		ILogsHandler handler = logsHandlers.get(handlerName);
		if (handler == null) {
			System.out.println("UNKNOWN " + handlerName);
			return;
		}
		try (InputStream content = handler.getLogContent(fileName)) {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = content.read(buffer)) != -1) {
				System.out.write(buffer, 0, len);
			}
			System.out.println();
		} catch (FileNotFoundException e) {
			System.out.println("NOT FOUND " + fileName);
		}
	}

	@Override
	public void handleEvent(Event event) {
		System.out.println("EVENT " + event.getTopic() + " STATE=" + event.getProperty("STATE") + " TIMESTAMP="
				+ event.getProperty("TIMESTAMP") + " (" + new Date((Long) event.getProperty("TIMESTAMP")) + ")");
	}

	@Reference(multiple = true, optional = true, dynamic = true)
	public void addMachineComm(IMachineComm machineComm) {
		machineComms.put(machineComm.getMachineCommandType().toString(), machineComm);
	}

	public void removeMachineComm(IMachineComm machineComm) {
		machineComms.remove(machineComm.getMachineCommandType().toString(), machineComm);
	}

	@Reference(multiple = true, optional = true, dynamic = true)
	public void addLogsHandler(ILogsHandler logsHandler) {
		logsHandlers.put(logsHandler.getHandlerName(), logsHandler);
	}

	public void removeLogsHandler(ILogsHandler logsHandler) {
		logsHandlers.remove(logsHandler.getHandlerName(), logsHandler);
	}

	@Reference
	public void setCloudGateway(ICloudGateway cloudGateway) {
		this.cloudGateway = cloudGateway;
	}

	public void unsetCloudGateway(ICloudGateway cloudGateway) {
		this.cloudGateway = null;
	}

	@Reference
	public void setEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	public void unsetEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = null;
	}
}
