package unnamed;

import com.torbero.kandongman.R;

/**
 * 通用常量。按性别取值的数组以性别为下标：1为男，其他(0、2)为女
 */
public class AppConstants {

	/** 头像底图 */
	public static final int[] GENDER_AVATARS = { R.drawable.sex_female_80, R.drawable.sex_male_80,
			R.drawable.sex_female_80 };

	/** 聊天气泡(有内容) */
	public static final int[] CHAT_FRAME_DRAWABLES = { R.drawable.chat_frame_female_with_content,
			R.drawable.chat_frame_male_with_content, R.drawable.chat_frame_female_with_content };

	/** 消息背景 */
	public static final int[] MESSAGE_BG_FRAMES = { R.drawable.bg_message_female, R.drawable.bg_message_male,
			R.drawable.bg_message_female };

	/** 语音对话框 */
	public static final int[] TALK_DIALOG_DRAWABLES = { R.drawable.talk_dialog_female, R.drawable.talk_dialog_male,
			R.drawable.talk_dialog_female };

	/** 颜文字 */
	public static final String[] EMOTICONS = { "(^_^)", "(*^__^*)", "(=^_^=)", "(>_<)", "(T_T)", "(-_-)",
			"(o^^o)", "(^o^)/", "(*_*)", "(@_@)", "(+_+)", "(￣▽￣)", "(⊙_⊙)", "(╯▽╰)", "╮(╯_╰)╭", "(°∀°)ﾉ",
			"(=ﾟωﾟ)ﾉ", "(´・ω・`)", "m(_ _)m", "(ｰ`дｰ´)" };

	/** 团等级名称，下标为等级-1 */
	public static final String[] LEVEL_LABELS = { "1级群", "2级群", "3级群", "4级群", "5级群" };

	/** 下载的漫画图片扩展名 */
	public static final String IMAGE_EXTENSION = ".jpg";
	/** 下载的视频分片扩展名 */
	public static final String VIDEO_EXTENSION = ".mp4";

	/** 屏幕宽度(px)，程序启动时赋值 */
	public static int screenWidth;
	/** 屏幕高度(px)，程序启动时赋值 */
	public static int screenHeight;
}
