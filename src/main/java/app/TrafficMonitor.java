/*
 * Keeps per-scheme traffic statistics from packet headers and counts the bytes sent and received.
 * Each incoming packet creates or updates a TrafficStats entry in galaxy, keyed by record index,
 * which remembers the number the next request should carry. Outgoing packets carrying that number
 * add to the entry's request count, bytes sent and waiting time. Only indices listed in
 * galaxy_valid are tracked, so an empty list tracks nothing.
 */
package app;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import unnamed.IntList;

public final class TrafficMonitor {
	public TrafficMonitor() {
		max_traffic = 10;
		// A zero trafficTimeout means the default of 600 seconds; otherwise the setting in seconds
		// is turned into milliseconds.
		if (AppConfig.trafficTimeout == 0)
			feedbackInterval = 600000L;
		else
			feedbackInterval = AppConfig.trafficTimeout * 1000;
		galaxy_count = 0;
		feedbackPending = false;
		galaxy_valid = new IntList();
		galaxy = new Vector();
	}

	public void recordRequest(int key, int scheno) {
		long now = System.currentTimeMillis();
		TrafficStats info;
		// lastSendTime changes even for untracked keys. For a tracked key, the time since its last
		// reply is added and the sent-bytes count starts over.
		lastSendTime = now;
		if (isGalaxyValid(key) == false)
			return;
		if ((info = findStarMap(key)) != null) {
			info.count++;
			info.sumTime += now - info.curTime;
			info.pkgSendedLen = 0;
		}
	}

	public void onPacketReceived(byte[] data, int dataOffset, int dataLen) {
		long now = System.currentTimeMillis();
		lastReceiveTime = now;
		// The header is 16 bytes: a 2-byte field, the 4-byte number, a 4-byte field, the 2-byte
		// record index and a 4-byte field. Bytes count toward used before parsing, so a packet
		// whose parse fails is still counted.
		if (data == null || data.length < dataOffset + 16)
			return;
		used += dataLen;

		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data, dataOffset,
					dataLen);
			DataPacket.readInt(bais, 2);
			int record_scheno = DataPacket.readInt(bais, 4);
			DataPacket.readInt(bais, 4);
			char record_index = (char) DataPacket.readInt(bais, 2);
			DataPacket.readInt(bais, 4);
			Record record = AppConfig.findRecord(record_index);
			if (record == null || record_scheno == Integer.MAX_VALUE) {
				return;
			}
			int index = record.index;
			if (isGalaxyValid(index) == false)
				return;
			TrafficStats stats = findStarMap(index);

			long now_time = System.currentTimeMillis();
			if (stats == null) {
				stats = new TrafficStats(this);
				stats.schemeno = index;
				stats.nextScheno = record_scheno;
				stats.pkgReceivedLen = dataLen;
				stats.curTime = now_time;
				galaxy.addElement(stats);
			} else {

				stats.nextScheno = record_scheno;
				stats.pkgReceivedLen += dataLen;
				stats.curTime = now_time;
			}
		} catch (Exception ex) {
		}

	}

	public void onPacketSent(byte[] data, int dataOffset, int dataLen) {
		long now_time = System.currentTimeMillis();

		if (data == null || data.length < dataLen + 0)
			return;
		used += dataLen;

		try {
			// The header is read from offset 0 of data, whatever the sender's offset.
			ByteArrayInputStream bais = new ByteArrayInputStream(data, 0,
					dataLen);
			DataPacket.readInt(bais, 2);
			int key = DataPacket.readInt(bais, 4);
			DataPacket.readInt(bais, 4);
			DataPacket.readInt(bais, 2);
			DataPacket.readInt(bais, 4);
			TrafficStats stats = findStarMapByNext(key);

			// Keys 0, -1 and -4 are skipped and leave lastSendTime unchanged.
			if (key == 0 || key == -1 || key == -4)
				return;
			lastSendTime = now_time;
			if (stats != null) {
				stats.count++;
				stats.pkgSendedLen += dataLen;
				// sumTime collects the wait between a reply and the next request: a reply at 1000
				// ms and a request at 1400 ms add 400.
				stats.sumTime += now_time - stats.curTime;
			}
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * The first entry with a matching scheme wins.
	 */
	private TrafficStats findStarMap(int index) {
		int size = galaxy.size();
		int i;
		TrafficStats stats;
		for (i = 0; i < size; i++) {
			if (((stats = (TrafficStats) galaxy.elementAt(i)) != null)) {
				if (stats.schemeno == index)// 相同的不需要再创建
					return stats;
			}
		}
		return null;
	}

	// 按下一次的协议号查找
	private TrafficStats findStarMapByNext(int nextScheno) {
		int size = galaxy.size();
		int i;
		TrafficStats stats;
		for (i = 0; i < size; i++) {
			if (((stats = (TrafficStats) galaxy.elementAt(i)) != null)) {
				if (stats.nextScheno == nextScheno)
					return stats;
			}
		}
		return null;
	}

	private boolean isGalaxyValid(int value) {
		int size = galaxy_valid.size();
		int i;
		for (i = 0; i < size; i++) {
			if (value == galaxy_valid.get(i))
				return true;
		}
		return false;
	}

	IntList galaxy_valid;
	// 流量重置超时，默认600秒，单位毫秒
	long feedbackInterval;
	// 流量控制次数默认10次
	int max_traffic;

	Vector galaxy;

	boolean feedbackPending;
	int galaxy_count;

	// 上次收包时间戳
	long lastReceiveTime = 0L;

	// 上次发送包时间戳
	long lastSendTime = -1L;

	// Traffic allowance in bytes, -1 for none, and the bytes sent and received so far.
	long quota = -1L;
	long used;
}
