/*
 * Sends a path to the peer as one message and does not wait for a result. It binds the background
 * service, and once that binding connects it starts a worker thread. The thread takes the
 * service's next sequence number and session data, builds the packet with UDPMessageRequestFactory
 * and hands it to callSendJob. Right after starting the thread, the callback releases the binding.
 */
package kr.co.zenrarex.flyingfile.udp;

import android.content.ComponentName;
import android.content.Context;

import java.net.DatagramPacket;

import kr.co.zenrarex.flyingfile.component.fragment.ConfFragment;
import kr.co.zenrarex.flyingfile.component.service.BackgroundService;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.BackgroundServiceBinder;
import kr.co.zenrarex.flyingfile.component.service.backgroundservice.BackgroundServiceConnection;

public class UDPCommonUtil {

    /**
     * Created lazily by getInstance and shared by every later caller.
     */
    private static UDPCommonUtil instance = null;

    public static UDPCommonUtil getInstance() {
        if (instance == null) {
            instance = new UDPCommonUtil();
        }
        return instance;
    }


    /**
     * strPath is the value placed in the message; the caller is never told whether sending
     * succeeded, because both send callbacks below are empty.
     */
    public void sendMobileDefuilatUri(final Context context,final String strPath) {

        // ConfFragment's class name is the key for both the bind and the matching unbind, so the
        // two calls must use the same name.
        BackgroundService.bindService(context, ConfFragment.class.getName(), new BackgroundServiceConnection() {
            @Override
            public void onConnected(ComponentName className, BackgroundServiceBinder binder) {
                final BackgroundService back = binder.getService();
                // Building and sending run on a new thread, not on the service-connection
                // callback.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // One sequence value is fetched and passed to both the packet builder
                            // and callSendJob, so the packet and its send job carry the same
                            // number.
                            char nSequence = back.getSequence();
                            // The session's email is used as this side's UUID for the message.
                            String strMyUUID = back.getSessionInformation().getEmail();
                            DatagramPacket packet = UDPMessageRequestFactory.getInstance().buildMobileReceivedPath(back.getSessionInformation().getMessageParam(),
                                    nSequence, strMyUUID, strPath, back);
                            UDPMessageRequestFactory.getInstance().callSendJob(back, packet, nSequence, new UDPMessageRequestFactory.MessageSendJobCallback() {
                                @Override
                                public void onSuccess(char nSequence) {
                                }

                                @Override
                                public void onFailed(char nSequence) {
                                }

                            });
                        } catch (Exception e) {
                            // Any failure while building or sending is only printed; nothing is
                            // retried or reported here.
                            e.printStackTrace();
                        }
                    }
                }).start();
                //이서비스 일회용으로 사용하기 위해 언바인딩 처리해 줌.
                BackgroundService.unBindService(context, ConfFragment.class.getName(), this);
            }
        });

    }

}
