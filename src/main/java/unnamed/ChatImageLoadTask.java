/*
 * Decodes a chat image thumbnail in the background, then on the UI thread puts it into the given
 * ImageView, caches it, and makes a tap open a browser over every image in the conversation.
 * loadImage fills the task's fields from the execute arguments, and showImage later reads those
 * same fields. When no bitmap comes back for a failed message, the message is fetched again
 * through the chat SDK.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.util.ImageUtils;
import com.torbero.chat.Utils.ImageCache;
import com.torbero.kandongman.ImgsBrowseActivity_Long;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChatImageLoadTask extends AsyncTask<Object, Integer, Bitmap> {
	Activity activity;
	EMMessage.ChatType chatType;
	private ImageView imageView = null;
	String imageUrl = null;
	String filePath = null;
	String remoteUrl = null;
	EMMessage message = null;
	String conversationId = null;

	/**
	 * Position of the tapped image in the browser list; it keeps its previous value when no remote
	 * URL matches.
	 */
	private int picIndex=0;


	@Override
	protected Bitmap doInBackground(Object... params) {
		return loadImage(params);
	}

	@Override
	protected void onPostExecute(Bitmap b) {
		showImage(b);
	}

	/**
	 * Expects eight execute arguments in this order: local file path, thumbnail path, remote URL,
	 * chat type, ImageView, Activity, message, conversation id. An existing local file wins.
	 * Otherwise only sent messages fall back to the second path, and received ones yield null.
	 * Both decode with a 160 by 160 target size.
	 */
	protected Bitmap loadImage(Object... args) {

		filePath = (String) args[0];
		imageUrl = (String) args[1];
		remoteUrl = (String) args[2];
		chatType = (EMMessage.ChatType) args[3];
		imageView = (ImageView) args[4];
		this.activity = (Activity) args[5];
		this.message = (EMMessage) args[6];
		this.conversationId = (String) args[7];
		File file = new File(filePath);
		if (file.exists()) {
			return ImageUtils.decodeScaleImage(filePath, 160, 160);
		} else {
			if (message.direct == EMMessage.Direct.SEND) {
				return ImageUtils.decodeScaleImage(imageUrl, 160, 160);
			} else {
				return null;
			}
		}

	}

	protected void showImage(Bitmap image) {
		if (image != null && imageView != null) {
			imageView.setImageBitmap(image);
			ImageCache.getInstance().put(filePath, image);
			imageView.setClickable(true);
			imageView.setTag(filePath);
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (filePath != null) {
						EMConversation conversation = EMChatManager.getInstance().getConversation(conversationId);

						List<EMMessage> message_list=conversation.getAllMessages();
						ArrayList<String> image_list=new ArrayList<String>();
						int index_pic=0;

						// Only image messages with a body count toward index_pic. With images A, B
						// and C and remoteUrl equal to B's, picIndex becomes 1 and the list holds
						// all three URLs.
						for (int i=0;i<message_list.size();i++)
						{
							EMMessage message= message_list.get(i);
							if(message.getType()== EMMessage.Type.IMAGE) {
								ImageMessageBody imgBody = (ImageMessageBody) message.getBody();

								if(remoteUrl!=null&&imgBody!=null)
								{
									if(remoteUrl.equals(imgBody.getRemoteUrl()))
									{
										picIndex=index_pic;
									}
									image_list.add(imgBody.getRemoteUrl());
									index_pic++;
								}
							}



						}
						Intent intent = new Intent();
						intent.setClass(activity, ImgsBrowseActivity_Long.class);
						intent.putStringArrayListExtra("urls",image_list);
						intent.putExtra("title", "群图片");
						intent.putExtra("index",picIndex);

						activity.startActivity(intent);


						// Here message is the task's field again, not the loop variable. A
						// received, unacknowledged message is marked read locally before the read
						// receipt is sent.
						if (message != null && message.direct == EMMessage.Direct.RECEIVE && !message.isAcked) {
							message.isAcked = true;
							try {
								EMChatManager.getInstance().ackMessageRead(message.getFrom(), message.getMsgId());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			});

		} else {
			// With no bitmap, a failed message is fetched again on a separate thread, but only
			// while the network is connected.
			if (message.status == EMMessage.Status.FAIL) {
				if (com.torbero.chat.Utils.ImageStorageUtil.isNetWorkConnected(activity)) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							EMChatManager.getInstance().asyncFetchMessage(message);
						}
					}).start();
				}

			}

		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
}
