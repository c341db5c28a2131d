/*
 * Fans push message sets out to several servers at once, each over its own PushMessageProvider
 * connection. The service thread takes sets from its shared queue and puts each non-empty one onto
 * the private queue of every per-server task thread. Each task connects, logs in, then sends sets
 * in arrival order. Server configs must be added before startService, because the task list is
 * built from them once when the thread starts. The dispatcher wakes at least every 30 seconds to
 * replace any task thread that has ended.
 */
package com.alvavia.xpush.api;

import com.alvavia.xpush.fw.io.ConnectionClosedException;
import com.alvavia.xpush.fw.service.provider.DifferentActionTypeException;
import com.alvavia.xpush.fw.service.provider.LoginFailException;
import com.alvavia.xpush.fw.service.provider.PushMessage;
import com.alvavia.xpush.fw.service.provider.PushMessageSet;
import com.alvavia.xpush.fw.service.provider.XPushMessageException;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class PushMessageService extends Thread {
	protected static String THREAD_NAME = new String("push-message-service");

	public class PushServerConfig {
		public String host;
		public int port;
		public String username;
		public String password;

		public PushServerConfig(String host, int port, String username, String password) {
			this.host = host;
			this.port = port;
			this.username = username;
			this.password = password;
		}

		public String getHost() {
			return host;
		}

		public int getPort() {
			return port;
		}

		public String getUsername() {
			return username;
		}

		public String getPassword() {
			return password;
		}

	}

	/**
	 * Owns one connection; any failure while connecting or sending ends the thread, and the
	 * finally block discards its unsent sets and sends the close frame. The PushResponse returned
	 * by sendPushMessage is not used.
	 */
	protected class PushMessageServiceTask extends Thread {
		protected PushServerConfig serverConfig;
		protected PushMessageProvider provider;
		protected BlockingQueue<PushMessageSet> queue;

		public PushMessageServiceTask(PushServerConfig serverConfig) {
			super();
			this.serverConfig = serverConfig;
			this.provider = new PushMessageProvider();
			this.queue = new LinkedBlockingQueue<PushMessageSet>();
		}

		public PushMessageProvider getProvider() {
			return provider;
		}

		public BlockingQueue<PushMessageSet> getQueue() {
			return queue;
		}

		public PushServerConfig getServerConfig() {
			return serverConfig;
		}

		public synchronized void startProvider() {
			this.start();
		}

		public synchronized void stopProvider() {
			// Interrupting makes a blocked queue.take throw InterruptedException so run exits; the
			// join waits at most 5 seconds and returns even if the thread is still alive.
			this.interrupt();
			try {
				this.join(5000);
			} catch (InterruptedException e) {}
		}

		public void run() {
			try {
				provider.connect(serverConfig.getHost(), serverConfig.getPort(), serverConfig.getUsername(), serverConfig.getPassword());
				while (!this.isInterrupted()) {
					PushMessageSet msgSet = queue.take();
					provider.sendPushMessage(msgSet);
				}
			} catch (UnknownHostException e) {
			} catch (IOException e) {
			} catch (LoginFailException e) {
			} catch (ConnectionClosedException e) {
			} catch (InterruptedException e) {
			} catch (XPushMessageException e) {
				e.printStackTrace();
			} finally {
				queue.clear();
				try {
					provider.close();
				} catch (IOException e) {}
			}
		}
	}

	protected List<PushServerConfig> serverConfigs;
	protected BlockingQueue<PushMessageSet> queue;
	protected List<PushMessageServiceTask> tasks;

	private PushMessageService() {
		super(THREAD_NAME);
		tasks = Collections.synchronizedList(new ArrayList<PushMessageServiceTask>());
		queue = new LinkedBlockingQueue<PushMessageSet>();
		serverConfigs = Collections.synchronizedList(new ArrayList<PushServerConfig>());
	}

	public List<PushServerConfig> getServerConfigs() {
		return serverConfigs;
	}

	public void addServerConfig(PushServerConfig config) {
		this.serverConfigs.add(config);
	}

	public void addServerConfig(String ip, int port, String username, String password) {
		this.addServerConfig(this.new PushServerConfig(ip, port, username, password));
	}

	protected void startProvider() {
		// Drops earlier task references and starts one task per config present at this moment;
		// configs added later get no task.
		tasks.clear();
		for (PushServerConfig config : this.serverConfigs) {
			PushMessageServiceTask task = this.new PushMessageServiceTask(config);
			task.startProvider();
			tasks.add(task);

		}
	}

	protected void restartProvider() {
		for (int i = 0; i < tasks.size(); i++) {
			PushMessageServiceTask task = tasks.get(i);
			// An ended task is replaced at the same index by a fresh task for the same config, so
			// a server that refused login is retried on each pass of run, at least every 30
			// seconds.
			if (!task.isAlive()) {
				task.stopProvider();
				task = this.new PushMessageServiceTask(task.getServerConfig());
				task.startProvider();
				tasks.set(i, task);
			}
		}
	}

	protected void stopProvider() {
		for (PushMessageServiceTask task : tasks) {
			task.stopProvider();
		}
	}

	public synchronized void startService() {
		this.start();
	}

	public synchronized void stopService() {
		// Stops the task threads first, then interrupts the dispatcher, whose finally stops them
		// again and empties any sets left in the shared queue.
		stopProvider();
		this.interrupt();
		try {
			this.join(5000);
		} catch (InterruptedException e) {}
	}

	public BlockingQueue<PushMessageSet> getQueue() {
		return queue;
	}

	public void run() {
		startProvider();
		try {
			while (true) {
				restartProvider();

				// 30초 마다 한번씩 깨어나서 provider를 확인한다.
				PushMessageSet msgSet = queue.poll(30, TimeUnit.SECONDS);
				// A poll timeout gives null and empty sets are dropped; every task receives the
				// very same PushMessageSet instance.
				if (msgSet != null && msgSet.size() > 0) {
					for (PushMessageServiceTask task : tasks) {
						task.getQueue().put(msgSet);
					}
				}

			}
		} catch (InterruptedException e) {
		} finally {
			stopProvider();
			if (!queue.isEmpty()) {
				queue.clear();
			}
		}
	}

	/**
	 * The holder creates the shared instance on the first getInstance call; newInstance builds
	 * separate services, each with its own queue and tasks.
	 */
	private static class PushMessageServiceHolder {
		public static final PushMessageService INSTANCE = new PushMessageService();
	}

	public static PushMessageService getInstance() {
		return PushMessageServiceHolder.INSTANCE;
	}

	public static PushMessageService newInstance() {
		return new PushMessageService();
	}

	/**
	 * Demo against a local server: queues the same one-message set twice, three seconds apart,
	 * then stops the service after five minutes.
	 */
	public static void main(String args[]) {
		PushMessageService pushMessageService = PushMessageService.getInstance();
		pushMessageService.addServerConfig("127.0.0.1", 28100, "id", "pw");
		pushMessageService.startService();

		PushMessageSet msgSet = new PushMessageSet();
		PushMessage msg = new PushMessage();
		msg.setMessageType("OPDT");
		msg.setMessageId("ALL");
		msg.addData("HAHAHAHAHAHAHA");
		try {
			msgSet.addMessage(msg);
		} catch (DifferentActionTypeException e1) {
			e1.printStackTrace();
		}

		try {
			pushMessageService.getQueue().put(msgSet);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		try {
			pushMessageService.getQueue().put(msgSet);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		try {
			Thread.sleep(300000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		pushMessageService.stopService();
	}
}
