/*
 * Reuses InviteMessageDao storage for the t_deputy_message table; only a constructor is declared
 * here.
 */
package unnamed;

import android.content.Context;

/**
 * 副团长收到的入团申请（表 t_deputy_message），与团长的申请同样存取
 */
public class DatabaseHelper extends InviteMessageDao {
	public DatabaseHelper(Context context) {
		super(context, "t_deputy_message");
	}
}
