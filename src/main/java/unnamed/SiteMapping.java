/*
 * A site id is an index into FROM_NAMES, so ids run from 0 to 11, and any other id would throw
 * when indexed.
 */
package unnamed;

/**
 * 视频来源站点表：下标即站点 id，0 为其他。
 */
public class SiteMapping {
	public static final String[] FROM_NAMES = { "other", "youku", "tudou", "sohu", "letv", "iqiyi", "qq",
			"pptv", "pps", "56", "cntv", "xunlei" };
}
