/*
 * Receives one-to-one chat messages and turns them into stored, broadcast records. The listener
 * from getInstall() attaches a message listener to each new chat. Messages with no body are
 * dropped. Receipts from a fixed admin account with subject "PacketID" are broadcast as MSG_SEND
 * carrying the sent message's ID and are never stored. Every other message starts a ChatTask. In
 * doInBackground the task renders emoji through getMsg, builds a ColleagueItemBean, writes it to
 * the message store, updates the colleague entry and may play a sound. The bean it returns is
 * handed to onPostExecute, which broadcasts it under Config.MSG.
 */
package com.welvelix.android.user.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;

import com.welvelix.android.user.bean.ColleagueItemBean;
import com.welvelix.android.user.core.Config;
import com.welvelix.android.user.database.ColleagueManager;
import com.welvelix.android.user.database.MsgManager;
import com.welvelix.android.user.uictrlm.EmoticonUtil;
import com.welvelix.android.user.uictrlm.ParseMsgUtil;
import com.welvelix.android.user.util.AsyncTask;
import com.welvelix.android.user.util.HomeUtil;
import com.welvelix.android.user.util.JsonUtil;
import com.welvelix.android.user.util.SoundUtil;
import com.welvelix.android.user.util.StringEmojiUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.DelayInformation;

public class ChatManager {

    /**
     * Used for the stores, emoji image lookup and every broadcast.
     */
    public Context context;

    MsgManager manager;
    ColleagueManager cmanager;

    /**
     * The two store managers are created once and shared by all tasks of this instance.
     */
    public ChatManager(Context ct) {
        context = ct;
        manager = new MsgManager(context);
        cmanager = new ColleagueManager(context);
    }

    /**
     * Each call returns a new listener; as an inner class it uses this instance's context and
     * stores.
     */
    public TaxiChatManagerListener getInstall() {
        return new TaxiChatManagerListener();
    }

    /**
     * Replaces each key of the emoji map with the text that ParseMsgUtil.convertToMsg builds from
     * the formatted face HTML, following the map's iteration order. A null message returns an
     * empty string.
     */
    public String getMsg(String message) {
        if (message != null) {
            Map<String, Object> map = StringEmojiUtil.getEmojiMap();
            Iterator<String> iter = map.keySet().iterator();
            while (iter.hasNext()) {
                String str = iter.next();
                message = message.replace(
                        str,
                        ParseMsgUtil.convertToMsg(Html.fromHtml(
                                EmoticonUtil.formatFaces("" + map.get(str)),
                                EmoticonUtil.getImageGetter(context), null),
                                context));
            }
            // The pattern includes a trailing space, so ":-)" at the very end of a message is left
            // unchanged.
            String str = ":-) ";
            message = message
                    .replace(
                            str,
                            ParseMsgUtil
                                    .convertToMsg(
                                            Html.fromHtml(
                                                    EmoticonUtil
                                                            .formatFaces("1f603"),
                                                    EmoticonUtil
                                                            .getImageGetter(context),
                                                    null), context));
            return message;
        }
        return "";
    }

    class ChatTask extends AsyncTask<Message, Void, ColleagueItemBean> {

        @Override
        protected void onPostExecute(ColleagueItemBean result) {
            super.onPostExecute(result);
            Intent intent = new Intent();
            intent.setAction(Config.MSG);
            // 用Bundle携带数据
            Bundle bundle = new Bundle();
            // The bean is passed as a Serializable extra whose key is the same string as the
            // action.
            bundle.putSerializable(Config.MSG, result);
            intent.putExtras(bundle);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                    intent);
        }

        @Override
        protected ColleagueItemBean doInBackground(Message... msg) {
            Date sentDate;
            // 如果此消息存在节点,那取其中的值
            DelayInformation inf = (DelayInformation) msg[0].getExtension("x",
                    "jabber:x:delay");
            // A delay stamp means a stored message, so its original send time is kept.
            if (inf != null) {
                sentDate = inf.getStamp();
            } else {
                sentDate = new Date();
            }
            ColleagueItemBean bean = new ColleagueItemBean();
            Log.e("msg", "msg=" + msg[0].getBody());
            bean.body = getMsg(msg[0].getBody());
            bean.sentDate = sentDate.getTime();
            bean.isComMeg = false;
            bean.fromJID = msg[0].getFrom();
            bean.toJID = msg[0].getTo();
            // Both names are the JID text before "@"; a JID without "@" makes substring throw.
            bean.username = msg[0].getFrom().substring(0,
                    msg[0].getFrom().indexOf("@"));
            bean.tousername = msg[0].getTo().substring(0,
                    msg[0].getTo().indexOf("@"));
            System.out.println("接收：" + JsonUtil.toJSON(bean));
            // Written before returning, so receivers of the broadcast can already read the row.
            manager.writeOne(bean);
            // 在线个人单聊
            System.out.println(" 在线个人单聊：bean.username" + bean.username
                    + " bean.body=" + bean.body);
            cmanager.updateAdd(bean.username, bean.body, bean.sentDate);
            // The sound plays only when HomeUtil.isHome() returns true.
            if (HomeUtil.isHome()) {
                SoundUtil.getInstance().setSoundPlay();
            }
            return bean;
        }

    }

    public class TaxiChatManagerListener implements ChatManagerListener {
        Map<String, Object> map = new HashMap<String, Object>();

        /**
         * Every created chat gets a listener, whether the local side or the peer opened it.
         */
        public void chatCreated(Chat chat, boolean arg1) {
            chat.addMessageListener(new MessageListener() {
                /*
                 * 接收聊天消息
                 */
                @Override
                public void processMessage(Chat arg0,
                        final org.jivesoftware.smack.packet.Message msg) {


                    System.out.println("Message="
                            + JsonUtil.toJSON(msg));

                    // Messages with a null or empty body, such as state notices, are ignored.
                    if (msg == null || msg.getBody() == null
                            || msg.getBody().length() <= 0) {

                        return;
                    }
                    // The sender is compared case-insensitively, and the body holds the ID of the
                    // message the server confirms.
                    if (msg.getFrom() != null
                            && msg.getFrom()
                                    .equalsIgnoreCase("admin@xmpp.example")
                            && "PacketID".equalsIgnoreCase(msg.getSubject())) {
                        // 服务器回执：广播已发送消息的ID
                        Intent intent = new Intent();
                        intent.putExtra(Config.MSG_SEND + "sendId",
                                msg.getBody());
                        intent.setAction(Config.MSG_SEND);
                        intent.setPackage(context.getPackageName());

                        context.sendBroadcast(intent);
                        LocalBroadcastManager.getInstance(context)
                                .sendBroadcast(intent);
                        return;
                    }

                    // Each message gets its own new task on the shared thread-pool executor.
                    new ChatTask().executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR, msg);

                }
            });
        }
    }
}
