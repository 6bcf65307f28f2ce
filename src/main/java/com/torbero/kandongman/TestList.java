/*
 * Builds an in-memory list of User2 entries by pairing each name in userNames with the id at the
 * same index in userIds, and shows them through UserListAdapter in the list_users view. All setup
 * happens once in onCreate. The users list it fills is later read by the row-click listener, which
 * looks members up by the tapped position. The signed-in user's uid is also read from
 * DongManApplication.currentUser during setup.
 */
package com.torbero.kandongman;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torbero.chat.activity.SingleChat;
import com.torbero.entity.User2;

import java.util.ArrayList;
import java.util.List;

import unnamed.UserListAdapter;

/**
 * Screen listing a fixed set of demo members. Tapping a row opens SingleChat with the tapped
 * member's uid and name.
 */
public class TestList extends Activity {

	private ListView userListView;
	
	private UserListAdapter userAdapter;
	
	private List<User2> users;
	
	private Context context;
	
	private String currentUid;
	
	/**
	 * Ids for the demo members, matched to userNames by index, so entry i here belongs to the name
	 * at entry i there. Both arrays currently hold 88 entries. The onCreate loop runs over
	 * userNames.length, so this array must never be shorter than userNames, or the loop throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private String[] userIds={
			"d63fbf8c3173730f82b150c5ef38b8ff", 
			"b5a1fc2085986034e448d2ccc5bb9703", 
			"6351bf9dce654515bf1ddbd6426dfa97", 
			"ae1eaa32d10b6c886981755d579fb4d8", 
			"e945de21a1bb5714a0bc8a897ed32e9f", 
			"46936add066bd6422b3ac74a0ccb7174", 
			"bd6226970e9ffbc8305184d53e5dcd99", 
			"8d3b78d62523e16a1c95a545651db6bf", 
			"0c620bcfc2a979fe9f22acbe0019f276", 
			"0c48ff739d86fc927eeb6b53379cb782", 
			"a82522020d282a227480d2929c6f8a04", 
			"5108e042ced536f8fa5eb057144e3bcd", 
			"885835902a171922507933d5809b45db", 
			"78d8adecc0f8da2d414b6776334c038c", 
			"e490b26afec38de1a0752227ba3ddf23", 
			"965b31e51d54c2d604af3f8008dc1db6", 
			"0bfda19bd8d869e39d1996f29b9c6133", 
			"3e89bba71de1106a7d13e0c630e994ff", 
			"43ec32082582d0a2288dca0d139a097a", 
			"2d5f5eeb6cc682eb0fc3e18955791e51", 
			"bb9bc609d75ca1c73b0ab3da8d89d3fe", 
			"b56e3960d3b3075f46e862488ed4979a", 
			"980023eafc2c419180916d7eb6d29599", 
			"4a9a32256809fc17cd9e68e5f6feb3ed", 
			"b268182ba1837c8c79d103af94135f32", 
			"e20e6fa95ce2c8f1b35e076dfe1fe4ba", 
			"07853a2a7780c24f61a8e4b9961174db", 
			"3bd523297fa0997303e26d915aed12c9", 
			"098b782d2c519672e21a7eedeecafb30", 
			"0c18f8b98e376d1b4e4ce068a30410ef", 
			"659724469b1616b7ddbffcd28e7c66f3", 
			"e754f51b729bf0a2f665d0d2b285f34e", 
			"ab0de82241e387d3de66d8227f3f7f08", 
			"29f9f44133920cf34358a335b3d4899b", 
			"812edad8345fed887906664fabd9d88e", 
			"2e91a40c5451a06f5a12d3405dc2d256", 
			"8c7e9506d14bf85a077ddb13f0b1efc6", 
			"5432d17da264c7575407733a6c995d2e", 
			"94c74109038dc85def6ac232828b2131", 
			"fa0e49bd6f50d6cb76fedf9051c59f66", 
			"1fbb36dec2fc759c99725d6718ebe72b", 
			"a8e8283c52f354dee3fc1b25d80d8482", 
			"713475f9556677741ad2cf55e62d6f6e", 
			"de1c8383be26131513302762c1da2c60", 
			"12424fc9df6acac0b24c955f29a981a8", 
			"25ed8124ab75e57ece0c62d91e7bb303", 
			"021aa8517f0c7c05ce41da6a787ab6a3", 
			"0a69abb296bd29c16e3c01dd85833d20", 
			"b4c4c2f7aa6a97b35c656dbbd6862c79", 
			"eb1f5534442828c4c704999fabd5ffd4", 
			"b472358236b036506b7f7343b73c31b0", 
			"aec0b64bd8c92c5b7eacea000cff67e0", 
			"d987910809b497fce04ec48bb38779a9", 
			"61406225d576bcdee5d0e259b093d93f", 
			"b15e2b8a60ea36384313e2287452d89e", 
			"bb7ff9b2a7df8f98145a84f561b0e60b", 
			"4fe03b2dd02881db071630dbab9291bd", 
			"e5f3cc321cadb401ab75233a3d708c3a", 
			"2d1f186672abf17877f3a0b970d94966", 
			"8111fadab07e869aaa5f65fb3fccc133", 
			"6c8cbece8eaf044a4c89ab7888b31ce7", 
			"8190657a37ea76e637acf3c5e17c4c79", 
			"2e0b889f4de34df32d865f865391f0b9", 
			"8cea7bd5a144b60f1159c77f6dc41779", 
			"41e0984557fdcaa41ed11d288190a37a", 
			"5530294dbe3df8040bcc1b4629fc6cfa", 
			"9ab851511acc02c9c665a39d00b96e30", 
			"3b4ac14a80cb0357e8255d55c694c922", 
			"69ff84e48268b97c1eb30f2544093359", 
			"5ee775efd5c86e68a89c9c64103ae7ae", 
			"01a899bb19a5677cc5af65c22534c57f", 
			"8bf1e6e23c30ba782b5bcc3ffdae747c", 
			"9cbac99b96b86db11c3cb9501e695e31", 
			"7e5b27a4cae379e4e7e31d2df1740ebb", 
			"6c0fc2b842645dcd3f3f6282c43418ce", 
			"53191554e4ff8339484d864ca3d6d6c9", 
			"96072ac037cbf6c5a0829593b6a5122f", 
			"14aebfd228103fd35deffb6bafe216a1", 
			"6b1414b668f7e15677fdb505e4102c35", 
			"e7a022b96cd0a73f209fa8a3b9c4f378", 
			"cff0e1263e6d9fca8cb1fbe182749dc6", 
			"8f0d589ed73e3f42652b42b71aa63041", 
			"1b0f1915b1739fbd588555d22374c32b", 
			"5b8f1ce074f1a644c1a7f21cfc0f3875", 
			"eb854e7df0f079fa3bcb336e87383f9e", 
			"d9c9a056f6052ffbfa3526be3478d45e", 
			"724a3443a05b15331bf39cbc6d1ae63f", 
			"ec8ea5e4003127bba38a475aa9560e79"};
	
	/**
	 * Display names, one per id above. This array's length alone sets how many members are
	 * created, and rows appear in its order.
	 */
	private String[] userNames = {
			"Demo User 01",
			"Demo User 02",
			"Demo User 03",
			"Demo User 04",
			"Demo User 05",
			"Demo User 06",
			"Demo User 07",
			"Demo User 08",
			"Demo User 09",
			"Demo User 10",
			"Demo User 11",
			"Demo User 12",
			"Demo User 13",
			"Demo User 14",
			"Demo User 15",
			"Demo User 16",
			"Demo User 17",
			"Demo User 18",
			"Demo User 19",
			"Demo User 20",
			"Demo User 21",
			"Demo User 22",
			"Demo User 23",
			"Demo User 24",
			"Demo User 25",
			"Demo User 26",
			"Demo User 27",
			"Demo User 28",
			"Demo User 29",
			"Demo User 30",
			"Demo User 31",
			"Demo User 32",
			"Demo User 33",
			"Demo User 34",
			"Demo User 35",
			"Demo User 36",
			"Demo User 37",
			"Demo User 38",
			"Demo User 39",
			"Demo User 40",
			"Demo User 41",
			"Demo User 42",
			"Demo User 43",
			"Demo User 44",
			"Demo User 45",
			"Demo User 46",
			"Demo User 47",
			"Demo User 48",
			"Demo User 49",
			"Demo User 50",
			"Demo User 51",
			"Demo User 52",
			"Demo User 53",
			"Demo User 54",
			"Demo User 55",
			"Demo User 56",
			"Demo User 57",
			"Demo User 58",
			"Demo User 59",
			"Demo User 60",
			"Demo User 61",
			"Demo User 62",
			"Demo User 63",
			"Demo User 64",
			"Demo User 65",
			"Demo User 66",
			"Demo User 67",
			"Demo User 68",
			"Demo User 69",
			"Demo User 70",
			"Demo User 71",
			"Demo User 72",
			"Demo User 73",
			"Demo User 74",
			"Demo User 75",
			"Demo User 76",
			"Demo User 77",
			"Demo User 78",
			"Demo User 79",
			"Demo User 80",
			"Demo User 81",
			"Demo User 82",
			"Demo User 83",
			"Demo User 84",
			"Demo User 85",
			"Demo User 86",
			"Demo User 87",
			"Demo User 88"
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_send);
		// build the test users from the parallel name and id arrays
		users = new ArrayList<>();
		// Example: at i = 0 the first id and "Demo User 01" form one User2, which becomes row 0.
		// At i = 87 the last pair becomes row 87.
		for (int i = 0; i < userNames.length; i++) {
			User2 user=new User2();
			user.setUid(userIds[i]);
			user.setName(userNames[i]);
			users.add(user);
		}
		userListView = (ListView) findViewById(R.id.list_users);
		// Reads the signed-in user's uid from the application-wide currentUser, so that user must
		// be set before this screen starts; otherwise getUid is called on null.
		currentUid = DongManApplication.currentUser.getUid();
		// users is handed to the adapter and is also indexed by the click listener. Both rely on
		// the list keeping the order built above.
		userAdapter = new UserListAdapter(this,users);
		userListView.setAdapter(userAdapter);
		userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// The list has no header view, so position maps straight to an index in users;
				// tapping row 3 sends the fourth member.
				Intent intent = new Intent(TestList.this,
						SingleChat.class);
				// The hx_user_id and our_user_id extras are both filled with the same tapped
				// member's uid, and nickname gets that member's name.
				intent.putExtra("hx_user_id", users.get(position).getUid());
				intent.putExtra("our_user_id", users.get(position).getUid());
				intent.putExtra("nickname", users.get(position).getName());
				// startActivity is called on the outer activity because this, inside the listener,
				// refers to the anonymous class.
				TestList.this.startActivity(intent);
			}
		});
	}
}
