package app;

/**
 * Traffic statistics of one page scheme, kept by its TrafficMonitor.
 */
final class TrafficStats {
	/**
	 * Set once at construction; each record belongs to a single monitor.
	 */
	final TrafficMonitor owner;
	// 发送次数
	int count;
	// 累计耗时与最近一次收包时间
	long sumTime;
	long curTime;
	int pkgSendedLen;
	int pkgReceivedLen;
	// 页面编号与下一次请求的协议号
	int schemeno;
	int nextScheno;

	TrafficStats(TrafficMonitor owner) {
		this.owner = owner;
	}
}
