package com.alvavia.xpush.service.notification;

import com.alvavia.xpush.fw.service.provider.MobileNotification;
import com.alvavia.xpush.fw.service.provider.PushMessage;
import com.alvavia.xpush.fw.service.publish.PublishableMessage;
import com.alvavia.xpush.message.Constants;
import com.alvavia.xpush.message.Topic;
import com.alvavia.xpush.service.connection.ConnectionManagerService;
import com.alvavia.xpush.service.connection.User;
import com.alvavia.xpush.service.notification.constants.Osname;
import com.alvavia.xpush.service.notification.type.DeviceIDs;
import com.alvavia.xpush.service.notification.type.DeviceIDsMultiApp;
import com.alvavia.xpush.service.notification.type.Notification;
import com.alvavia.xpush.service.notification.type.NotificationMultiApp;
import com.alvavia.xpush.service.notification.type.NotificationPayload;
import com.alvavia.xpush.service.notification.util.FromPublishable;
import com.alvavia.xpush.service.provider.Convert;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import jp.ossc.nimbus.daemon.DaemonControl;
import jp.ossc.nimbus.daemon.DaemonRunnable;
import jp.ossc.nimbus.service.log.Logger;

/**
 * <p>MobileProvider의 전송된 메시지를 큐에서 가져와 <br/>
 * MobileDevice를 대상으로 전송하여야 할 Notification Message를 생성<br/>
 * Online/Offline 상태를 구분하고, Message에 대한 Notification메시지의 처리를 구분<br/>
 * 단말에 전송 요청 정보를 Formatter를 통한 Message 구성<br/>
 * 생성된 Notification을 Notifier가 전달받을 수 있도록 Queue에 전송<br/>
 *</p>
 */
public class NotificationBuilder implements DaemonRunnable {


	// 비동기 Publishable Message 큐
	private LinkedBlockingQueue<PublishableMessage> notifiableMessageQueue;

	// 로거
	private Logger logger;

	// ConnectionManagerService
	private ConnectionManagerService connectionManagerService;

	// NotificationQueueService
	private NotificationQueueService notificationQueueService;

	// ApnsNotifiableQueueService
	private ApnsNotifiableQueueService apnsNotifiableQueueService;

	// GcmNotifiableQueueService
	private GcmNotifiableQueueService gcmNotifiableQueueService;

	// NotificationHistoryManager
	private NotificationHistoryManager notificationHistoryManager;

	// NotificationMessageSummarizer
	private NotificationMessageSummarizer summarizer;

	// NotificationFormatter
	private NotificationFormatter formatter;

	/**
	 * These lifecycle hooks always return true. No per-state setup or teardown is done here.
	 */
	public boolean onStart(){
		return true;
	}

	public boolean onStop(){
		return true;
	}

	public boolean onSuspend(){
		return true;
	}

	public boolean onResume(){
		return true;
	}

	/**
	 * NotificationQueue로 부터 MobileProvider가 전송한 메시지가 생성될 때까지 대기하다가 생성된 메시지를 반환
	 */
	public Object provide(DaemonControl daemonControl) throws Throwable {

		// MessageQueue로부터 가져와서 반환
		return this.getNotificationQueueServicee().get();
	}

	/**
	 * 실질적인 메시지 처리 로직이 작성된 부분
	 * MobileProvider로부터 전송받은 메시지의 Type 및 content를 분석하여 메시지 처리
	 * 기본 처리<br/>
	 * - T_TOPIC 테이블에서 요청받은 Topic에 등록 한 사용자(UserID)들의 목록을 획득<br/>
	 * - ConnectionManagerService에 획득한 사용자의 접속 정보를 이용하여 Online/Offline 상태를 조회<br/>
	 * - Online 상태인 사용자들에게는 NotificationMessage 처리하지 않음<br/>
	 * - Offline 사용자의 DeviceToken 정보를 획득하여 DeviceToken Type(iOS/Android) 별 DeviceToken으로 구성된 Notification 구성<br/>
	 * --- NotifierService로 전달하기 전, Formatter의 Format 메소드를 이용하여 기본 Notification Message 포멧을 BasicFormat으로 변경<br/>
	 * --- NotifierService로 메시지를 전송<br/>
	 * - 사용자, 단말, 메시지에 대한 전송 기록을 Message History DB에 기록<br/>
	 */
	public void consume(Object consumeObj, DaemonControl daemonControl) throws Throwable {
		// A null from the queue means there is nothing to handle.
		if (consumeObj == null) {
			return;
		}

		PublishableMessage publishabelMessage = (PublishableMessage) consumeObj;

		String messageId = publishabelMessage.getData().getMessageId();

		this.getLogger().write("TRACE", String.format("Notification Builder: handle a PublishableMessage[Msg ID: %s]%s", messageId, publishabelMessage.getDebugString()));

		// Only MONT and RELI are handled. Every other action is dropped without logging.
		Constants.Action action = FromPublishable.getAction(publishabelMessage);

		switch (action) {
		case MONT:
			this.processMobileMessage(publishabelMessage);
			break;
		case RELI:
			// When true, reliable messages go through the multi-app path, which also reads
			// BUNDLE_ID and pairs it with each device token. Mobile (MONT) messages ignore this
			// flag.
			if(this.isMultiApp){
				this.processReliableMessageMultiApp(publishabelMessage);
			}else{
				this.processReliableMessage(publishabelMessage);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The default is false, so reliable messages use the single-app path unless
	 * setIsMultiApp(true) is called.
	 */
	boolean isMultiApp	= false;

	public void setIsMultiApp(boolean _isMultiApp){
		this.isMultiApp	= _isMultiApp;
	}

	public boolean getIsMultiApp(){
		return this.isMultiApp	;
	}


	/**
	 * 가비지 컬렉션 구현 메소드
	 */
	public void garbage() {
	}

	/**
	 * 액션 타입이 MONT인 메시지의 처리를 위한 메소드<br/>
	 * 단말 모니터링 메시지는 특정 사용자가 정의한 조건식을 감지한 메시지이므로<br/>
	 * 이 메시지 전송에 대한 online/offline 처리를 하지 않고 직접 PushService로 연결되도록 한다.<br/>
	 */
	private void processMobileMessage(PublishableMessage publishabelMessage)
	{
		System.err.println(publishabelMessage.getDebugString());
		Constants.Action action = FromPublishable.getAction(publishabelMessage);
		Topic topic = FromPublishable.getTopic(publishabelMessage);
		String messageId = FromPublishable.getMessageId(publishabelMessage);

		// For MONT messages the topic is used as the address: its type holds the device kind
		// ("iOS" or "And") and its id holds the device token.
		String deviceType = topic.getType();
		String deviceToken = topic.getId();

		Notification notification = new Notification();
		notification.setAction(action);
		notification.setMessageId(messageId);
		notification.addDeviceID(deviceToken);

		NotificationPayload payload = notification.getPayload();

		Iterable<String> mobileMessages = publishabelMessage.getMessages();

		for (String mobileMessage : mobileMessages) {

			// The limit of 2 keeps any further '=' inside the value: "url=a=b" gives key "url" and
			// value "a=b". An entry with no '=' gives a single element and is skipped below.
			String[] mobileMessageInfo = mobileMessage.split("=", 2);

			if (mobileMessageInfo.length != 2) {
				this.getLogger().write("ERROR", "Notification Builder received invalid Mobile Notification Message "+publishabelMessage.getDebugString()+" from Provider");
				continue;
			}
			// The key "message" becomes the payload body. Every other key is passed through as a
			// custom payload parameter.
			if (mobileMessageInfo[0].equals("message"))
				payload.setMessage(mobileMessageInfo[1]);
			else
				payload.addParam(mobileMessageInfo[0], mobileMessageInfo[1]);
		}

		// Format writes the formatted payload back into the same notification object, so the
		// history recorded below contains the formatted payload. A device type other than "iOS" or
		// "And" reaches no queue but is still recorded.
		Notification formmatedNotification = this.format(Convert.toMobileNotification(publishabelMessage), notification);

		// Push even Mobile Notifications
		if(deviceType.equals("iOS"))
		{
			this.getApnsNotifiableQueueService().push(formmatedNotification);
			this.getLogger().write("TRACE", "Notification Builder offer a Notification " +formmatedNotification+ "to Apns Notifier");
		}
		else if(deviceType.equals("And"))
		{
			this.getGcmNotifiableQueueService().push(formmatedNotification);
			this.getLogger().write("TRACE", "Notification Builder offer a Notification " +formmatedNotification+ "to Gcm Notifier");
		}

		//notification History recording...
		this.getNotificationHistoryManager().recordMessageToDb(notification, topic);

		return;
	}

	private void processReliableMessage(PublishableMessage publishabelMessage){

		Topic topic = FromPublishable.getTopic(publishabelMessage);


		DeviceIDs notifiableDeviceIDs = this.getNotifiableDevices(topic, publishabelMessage);
		Notification notification = new Notification(publishabelMessage);
		notification.setTopic(topic);

		// An empty result means nothing is pushed and nothing is written to history. This also
		// happens when the device lookup failed, because getNotifiableDevices prints exceptions
		// instead of rethrowing them.
		if (notifiableDeviceIDs.isEmpty()) {
			this.getLogger().write("TRACE", "Notification Service: There are no messages to notify.");

		} else { // Notifiers를 가진 Worker인 Notifier에 푸시 메시지를 던져주어야한다.
			PushMessage pushMessage = Convert.toPushMessage(publishabelMessage);
			// The action type is set to the RELI string before formatting, because the formatter
			// builds the payload from this push message.
			pushMessage.setActionType(Constants.ACTION_RELI_STRING);
			// Offering happens before recording. Each platform queue gets its own duplicate
			// carrying only that platform's tokens, and only afterwards does recordMessageToDb
			// append both token lists to the base notification for history.
			this.offerToNotifier(notifiableDeviceIDs, this.format(pushMessage, notification));
			this.recordMessageToDb(notification, topic, notifiableDeviceIDs);
		}
	}

	private void processReliableMessageMultiApp(PublishableMessage publishabelMessage){

		Topic topic = FromPublishable.getTopic(publishabelMessage);


		DeviceIDsMultiApp notifiableDeviceIDs = this.getNotifiableDevicesMultiApp(topic, publishabelMessage);
		NotificationMultiApp notification = new NotificationMultiApp(publishabelMessage);
		notification.setTopic(topic);

		if (notifiableDeviceIDs.isEmpty()) {
			this.getLogger().write("TRACE", "Notification Service: There are no messages to notify.");

		} else { // Notifiers를 가진 Worker인 Notifier에 푸시 메시지를 던져주어야한다.
			PushMessage pushMessage = Convert.toPushMessage(publishabelMessage);
			pushMessage.setActionType(Constants.ACTION_RELI_STRING);
			this.offerToNotifierMultiApp(notifiableDeviceIDs, this.format(pushMessage, notification));
			this.recordMessageToDbMultiApp(notification, topic, notifiableDeviceIDs);
		}
	}


	/**
	 * 특정 Topic에 대해 온라인상태 체크 및 알림 메시지 전송할 단말 및 TokenID를 획득
	 */
	private DeviceIDs getNotifiableDevices(Topic topic) {

		// Only devices of users with an active subscription to this topic are selected, and only
		// devices whose T_MOBILE row has REGISTER and ACTIVE both 'Y'. This overload skips online
		// users and unknown OS values without logging.
		final String queryString =
				"select USER_ID, DEVICE_TOKEN, OS, OS_VERSION from T_MOBILE" +
				" where " +
				"USER_ID in (select USER_ID from T_TOPIC where TOPIC_TYPE=? and TOPIC_ID=? and ACTIVE='Y') " +
				"and REGISTER='Y'"+
				"and ACTIVE='Y'";

		DeviceIDs deviceIDs = new DeviceIDs();

		// User 정보를 획득.
		Connection connection = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {

			connection = this.notificationHistoryManager.getDbcpService().getConnection();
			pstmt = connection.prepareStatement(queryString);
			pstmt.setString(1, topic.getType());
			pstmt.setString(2, topic.getId());

			// execute
			rs = pstmt.executeQuery();

			while (rs.next()) {
				// UserId 획득
				String userId = rs.getString(1);

				User user = new User();
				user.setUserID(userId);

				// 현재 사용자가 접속중인지 아닌가 체크...
				if(this.connectionManagerService.isOnline(user)){
					continue;
				}else{
					// 접속중이 아니면, MobileDevice 테이블에 등록된 DeviceToken으로 알림 메시지를 Notifier에 전송
					String deviceToken = rs.getString(2);
					String osType = rs.getString(3);

					// The OS column holds numeric text. A null or non-numeric value makes parseInt
					// throw, which ends the whole loop through the outer catch, so only rows read
					// before it are kept.
					Osname os = Osname.valueOf(Integer.parseInt(osType));

					switch(os){
					case iOS:
						deviceIDs.addIosDevice(deviceToken);
						break;
					case Android:
						deviceIDs.addAndroidDevice(deviceToken);
						break;
					default:
						// This continue acts like break, because the switch is the last statement
						// of the loop body. Either way the row is skipped.
						continue;
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Resources are closed in reverse order of acquisition: result set, then statement,
			// then connection.
			try {
				rs.close();
				pstmt.close();
				connection.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return deviceIDs;
	}

	/**
	 * 특정 Topic에 대해 온라인상태 체크 및 알림 메시지 전송할 단말 및 TokenID를 획득<br/>
	 * - T_TOPIC 테이블에서 특정 Topic(TopicType, TopicId)에 등록한 User의 UserId 목록을 획득<br/>
	 * - ConnectionManagerService를 이용하여 등록한 User의 접속 여부 정보를 획득<br/>
	 * - Online 상태가 아닐 때만 MobileDevice 전송 대상이 되도록 DeviceToken을 획득<br/>
	 * @param topic
	 * @param inputMessage
	 */
	private DeviceIDs getNotifiableDevices(Topic topic, PublishableMessage inputMessage) {

		// This is the same selection as the overload above, but this version logs every online and
		// offline decision together with the message id.
		final String queryString =
				"select USER_ID, DEVICE_TOKEN, OS, OS_VERSION from T_MOBILE" +
				" where " +
				"USER_ID in (select USER_ID from T_TOPIC where TOPIC_TYPE=? and TOPIC_ID=? and ACTIVE='Y') " +
				"and REGISTER='Y'"+
				"and ACTIVE='Y'";

		DeviceIDs deviceIDs = new DeviceIDs();
		String messageId = inputMessage.getData().getMessageId();


		// User 정보를 획득.
		Connection connection = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {

			connection = this.notificationHistoryManager.getDbcpService().getConnection();

			// The logged SQL shows the ? placeholders, not the bound topic type and id.
			this.getLogger().write("DEBUG", "NotificationBuilder SQL:["+queryString+"]");

			pstmt = connection.prepareStatement(queryString);
			pstmt.setString(1, topic.getType());
			pstmt.setString(2, topic.getId());

			// execute
			rs = pstmt.executeQuery();

			while (rs.next()) {
				// UserId 획득
				String userId = rs.getString(1);

				User user = new User();
				user.setUserID(userId);

				// 현재 사용자가 접속중인지 아닌가 체크...
				if(this.connectionManagerService.isOnline(user)){
					// Connection info is fetched only for this trace line. Online users get no
					// push, because they receive the message over their live connection.
					String conInfo = Arrays.toString(this.connectionManagerService.getConnectionInfo(user));

					this.getLogger().write("TRACE", String.format("Notification Service: %s is online. There are no notifications for Message[%s]. %s",
							user, messageId, conInfo));
				} else {

					// 접속중이 아니면, MobileDevice 테이블에 등록된 DeviceToken과 OS 타입을 획득하여,
					// Notifier에 전송할 때 사용할 DeviceIDs에 추가.
					String deviceToken = rs.getString(2);
					String osType = rs.getString(3);

					// A null or non-numeric OS value throws here and stops the loop. Devices added
					// before that row are still returned.
					Osname os = Osname.valueOf(Integer.parseInt(osType));

					switch(os){
					case iOS:
						deviceIDs.addIosDevice(deviceToken);
						break;
					case Android:
						deviceIDs.addAndroidDevice(deviceToken);
						break;
					default:
						break;
					}
					// This line is logged for every offline row, including rows whose OS is
					// neither iOS nor Android and so added no device.
					this.getLogger().write("TRACE", String.format("Notification Service: %s is offline. Notifications for Message[%s]"
							+ " will send to %s:%s", user, messageId, os, deviceToken));
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				rs.close();
				pstmt.close();
				connection.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return deviceIDs;
	}


	private DeviceIDsMultiApp getNotifiableDevicesMultiApp(Topic topic, PublishableMessage inputMessage) {

		// This query adds BUNDLE_ID as column 5 so that each device token stays tied to the app it
		// was registered for.
		final String queryString =
				"select USER_ID, DEVICE_TOKEN, OS, OS_VERSION, BUNDLE_ID from T_MOBILE" +
				" where " +
				"USER_ID in (select USER_ID from T_TOPIC where TOPIC_TYPE=? and TOPIC_ID=? and ACTIVE='Y') " +
				"and REGISTER='Y'"+
				"and ACTIVE='Y'";

		DeviceIDsMultiApp deviceIDs = new DeviceIDsMultiApp();
		String messageId = inputMessage.getData().getMessageId();


		// User 정보를 획득.
		Connection connection = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {

			connection = this.notificationHistoryManager.getDbcpService().getConnection();

			this.getLogger().write("DEBUG", "NotificationBuilder SQL:["+queryString+"]");

			pstmt = connection.prepareStatement(queryString);
			pstmt.setString(1, topic.getType());
			pstmt.setString(2, topic.getId());

			// execute
			rs = pstmt.executeQuery();

			while (rs.next()) {
				// UserId 획득
				String userId = rs.getString(1);

				User user = new User();
				user.setUserID(userId);

				// 현재 사용자가 접속중인지 아닌가 체크...
				if(this.connectionManagerService.isOnline(user)){
					String conInfo = Arrays.toString(this.connectionManagerService.getConnectionInfo(user));

					this.getLogger().write("TRACE", String.format("Notification Service: %s is online. There are no notifications for Message[%s]. %s",
							user, messageId, conInfo));
				} else {

					// 접속중이 아니면, MobileDevice 테이블에 등록된 DeviceToken과 OS 타입, BundleId를 획득하여,
					// Notifier에 전송할 때 사용할 DeviceIDsMultiApp에 추가.
					String deviceToken = rs.getString(2);
					String osType = rs.getString(3);
					// The bundle id is read from the same row as the token. The two are added as a
					// pair, so the notifier can target the right app on a shared device.
					String bundleId = rs.getString(5);

					Osname os = Osname.valueOf(Integer.parseInt(osType));

					switch(os){
					case iOS:
						deviceIDs.addIosDevice(deviceToken, bundleId);
						break;
					case Android:
						deviceIDs.addAndroidDevice(deviceToken, bundleId);
						break;
					default:
						break;
					}
					this.getLogger().write("TRACE", String.format("Notification Service: %s is offline. Notifications for Message[%s]"
							+ " will send to %s:%s:%s", user, messageId, os, deviceToken, bundleId));
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				rs.close();
				pstmt.close();
				connection.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return deviceIDs;
	}


	/**
	 * MobileDevice에 전송할 NotificationPayload를 Formatter를 이용하여 생성
	 */
	private Notification format(PushMessage message, Notification notification) {
		notification.setPayload(this.format(message, notification.getPayload()));
		return notification;
	}

	private NotificationMultiApp format(PushMessage message, NotificationMultiApp notification) {
		notification.setPayload(this.format(message, notification.getPayload()));
		return notification;
	}

	/**
	 * MobileDevice에 전송할 NotificationPayload를 Formatter를 이용하여 생성
	 */
	private Notification format(MobileNotification message, Notification notification) {
		notification.setPayload(this.format(message, notification.getPayload()));
		return notification;
	}

	/**
	 * MobileDevice에 전송할 NotificationPayload를 Formatter를 이용하여 생성
	 */
	private NotificationPayload format(PushMessage message, NotificationPayload payload) {
		// If no formatter was injected, NotificationFormatterBasicImpl is created on first use.
		// That instance is kept for all later calls.
		if (this.getFormatter() == null) {
			this.setFormatter(new NotificationFormatterBasicImpl());
		}
		return this.getFormatter().format(message, payload);
	}

	/**
	 * MobileDevice에 전송할 NotificationPayload를 Formatter를 이용하여 생성
	 */
	private NotificationPayload format(MobileNotification message, NotificationPayload payload) {
		if (this.getFormatter() == null) {
			this.setFormatter(new NotificationFormatterBasicImpl());
		}
		return this.getFormatter().format(message, payload);
	}

	/**
	 * 생성된 푸시 메시지를 Notifier(Apns and Gcm)에 전송하는 메소드
	 */
	private void offerToNotifier(DeviceIDs ids, Notification notification) {

		// 생성된 푸시메시지를 전송.
		if (ids.hasIosDevices()) {
			// Each platform's copy gets setDeviceIDs with only that platform's tokens, so the APNs
			// queue never receives Android tokens and the reverse.
			Notification iosNotification = notification.duplicate();
			iosNotification.setDeviceIDs(ids.getIosDevices());

			this.getApnsNotifiableQueueService().push(iosNotification);
			this.getLogger().write("TRACE", "Notification Builder offer a Notification " +iosNotification+ "to Apns Notifier");
		}

		if (ids.hasAndroidDevices()) {
			Notification androidNotification = notification.duplicate();
			androidNotification.setDeviceIDs(ids.getAndroidDevices());

			this.getGcmNotifiableQueueService().push(androidNotification);
			this.getLogger().write("TRACE", "Notification Builder offer a Notification " +androidNotification+ "to Gcm Notifier");
		}
	}
	/**
	 * 생성된 푸시 메시지를 Notifier(Apns and Gcm)에 전송하는 메소드
	 */
	private void offerToNotifierMultiApp(DeviceIDsMultiApp ids, NotificationMultiApp notification) {

		// 생성된 푸시메시지를 전송.
		if (ids.hasIosDevices()) {
			// Same per-platform split as offerToNotifier, using the multi-app token and bundle
			// pairs.
			NotificationMultiApp iosNotification = notification.duplicate();
			iosNotification.setDeviceIDs(ids.getIosDevices());

			this.getApnsNotifiableQueueService().push(iosNotification);
			this.getLogger().write("TRACE", "Notification Builder offer a Notification " +iosNotification+ "to Apns Notifier");
		}

		if (ids.hasAndroidDevices()) {
			NotificationMultiApp androidNotification = notification.duplicate();
			androidNotification.setDeviceIDs(ids.getAndroidDevices());

			this.getGcmNotifiableQueueService().push(androidNotification);
			this.getLogger().write("TRACE", "Notification Builder offer a Notification " +androidNotification+ "to Gcm Notifier");
		}
	}


	/**
	 * 전송 대상 단말을 Notification에 추가하고 전송 이력을 DB에 기록
	 */
	private void recordMessageToDb(Notification notification, Topic topic, DeviceIDs ids) {

		// Both platform lists are appended to the base notification, so one history record covers
		// every device targeted for the message.
		if (ids.hasIosDevices()){
			notification.addDeviceIDs(ids.getIosDevices());
		}

		if (ids.hasAndroidDevices()){
			notification.addDeviceIDs(ids.getAndroidDevices());
		}

		this.getNotificationHistoryManager().recordMessageToDb(notification, topic);

		this.getLogger().write("TRACE", this.getClass().getSimpleName() + ": record " + notification);
	}

	/**
	 * 전송 대상 단말을 Notification에 추가하고 전송 이력을 DB에 기록
	 */
	private void recordMessageToDbMultiApp(NotificationMultiApp notification, Topic topic, DeviceIDsMultiApp ids) {

		// The multi-app history keeps the bundle id with each token by using addDeviceIDsMultiApp
		// and recordMessageToDbMultiApp.
		if (ids.hasIosDevices()){
			notification.addDeviceIDsMultiApp(ids.getIosDevices());
		}

		if (ids.hasAndroidDevices()){
			notification.addDeviceIDsMultiApp(ids.getAndroidDevices());
		}

		this.getNotificationHistoryManager().recordMessageToDbMultiApp(notification, topic);

		this.getLogger().write("TRACE", this.getClass().getSimpleName() + ": record " + notification);
	}


	// Getter and Setter
	public LinkedBlockingQueue<PublishableMessage> getNotifiableMessageQueue() {
		return notifiableMessageQueue;
	}

	public void setNotifiableMessageQueue(
			LinkedBlockingQueue<PublishableMessage> notifiableMessageQueue) {
		this.notifiableMessageQueue = notifiableMessageQueue;
	}

	public ConnectionManagerService getConnectionManagerService() {
		return connectionManagerService;
	}

	public void setConnectionManagerService(
			ConnectionManagerService connectionManagerService) {
		this.connectionManagerService = connectionManagerService;
	}

	public NotificationHistoryManager getNotificationHistoryManager() {
		return notificationHistoryManager;
	}

	public void setNotificationHistoryManager(
			NotificationHistoryManager notificationHistoryManager) {
		this.notificationHistoryManager = notificationHistoryManager;
	}

	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public NotificationMessageSummarizer getSummarizer() {
		return summarizer;
	}

	public void setSummarizer(NotificationMessageSummarizer summarizer) {
		this.summarizer = summarizer;
	}

	public NotificationFormatter getFormatter() {
		return formatter;
	}

	public void setFormatter(NotificationFormatter formatter) {
		this.formatter = formatter;
	}

	public NotificationQueueService getNotificationQueueServicee() {
		return notificationQueueService;
	}

	public void setNotificationQueueServicee(NotificationQueueService notificationQueueSerivce) {
		this.notificationQueueService = notificationQueueSerivce;
	}

	public ApnsNotifiableQueueService getApnsNotifiableQueueService() {
		return apnsNotifiableQueueService;
	}

	public void setApnsNotifiableQueueService(
			ApnsNotifiableQueueService apnsNotifiableQueueService) {
		this.apnsNotifiableQueueService = apnsNotifiableQueueService;
	}

	public GcmNotifiableQueueService getGcmNotifiableQueueService() {
		return gcmNotifiableQueueService;
	}

	public void setGcmNotifiableQueueService(
			GcmNotifiableQueueService gcmNotifiableQueueService) {
		this.gcmNotifiableQueueService = gcmNotifiableQueueService;
	}


}
