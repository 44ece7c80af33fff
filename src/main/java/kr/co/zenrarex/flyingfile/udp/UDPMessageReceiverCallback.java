/*
 * Declares one callback for each of thirty agent message kinds, so a listener set on the receiver
 * can take over every handler at once. Each method receives the message's UDPMessageDomain first.
 * All but the two file transfer requests then take the char sequence, and the rest of each list
 * carries that message's own fields. Every method returns nothing, so a handler reports back, if
 * at all, through its own calls.
 */
package kr.co.zenrarex.flyingfile.udp;

/**
 * Receiver of the agent's messages parsed by {@link UDPMessageReceiver#onMessage}. When one is set
 * with setMessageReceiverCallback(), it gets each message instead of the receiver's own abstract
 * handlers; the signatures are the same.
 */
public interface UDPMessageReceiverCallback
{
		void onAgentLogout(UDPMessageDomain domain, char sequence, String email);
		void onAgentShutdown(UDPMessageDomain domain, char sequence, String email);
		void onConnect(UDPMessageDomain domain, char sequence, boolean isWifi);
		void onDropAccount(UDPMessageDomain domain, char sequence);
		void onEmailChange(UDPMessageDomain domain, char sequence, String email);
		void onEventPCReceivedPathChange(UDPMessageDomain domain, char sequence, String email, String pcReceivedFilePath);
		void onPCInformation(UDPMessageDomain domain, char sequence, String email, String ip, String id, int type, int count, int option);
		void onPasswordChange(UDPMessageDomain domain, char sequence, String password);
		/**
		 * Ports here and below are char, an unsigned 16-bit value, so the whole range 0 to 65535
		 * fits without going negative as a short would.
		 */
		void onRequestMobileFileDelete(UDPMessageDomain domain, char sequence, String email, char port, String ip);
		/**
		 * Here email comes before sequence, unlike most methods; code that forwards these
		 * arguments by position must keep this order.
		 */
		void onRequestMobileFileDownload(UDPMessageDomain domain, String email, char sequence, char port, String ip);
		void onRequestMobileFileRename(UDPMessageDomain domain, char sequence, String email, String oldFilePath, String newFilePath);
		/**
		 * Same argument order as onRequestMobileFileDownload, with isDetailName added at the end.
		 */
		void onRequestMobileFileUpload(UDPMessageDomain domain, String email, char sequence, char port, String ip, boolean isDetailName);
		void onRequestMobileFilelist(UDPMessageDomain domain, char sequence, String email, char port, String ip, int listType, String listYN, boolean detail);
		void onRequestMobileFolderCreate(UDPMessageDomain domain, char sequence, String email, String filePath);
		void onRequestMobileSendListCancle(UDPMessageDomain domain, char sequence);
		void onRequestMobileThumbnail(UDPMessageDomain domain, char sequence, String email, int nKey, String filePath, char port, String ip);
		void onRequestStorageinfo(UDPMessageDomain domain, char sequence, String email);
		void onResponseFileDownloadRequestIsAlready(UDPMessageDomain domain, char sequence);
		void onResponseFileUploadRequestIsAlready(UDPMessageDomain domain, char sequence);
		void onResponseHeartbeat(UDPMessageDomain domain, char sequence);
		void onResponseMobileLogout(UDPMessageDomain domain, char sequence);
		void onResponseMobileReceivedPathChange(UDPMessageDomain domain, char sequence);
		void onResponseMountEvent(UDPMessageDomain domain, char sequence);
		void onResponsePCFileDownload(UDPMessageDomain domain, char sequence, char port, String ip);
		/**
		 * Of the PC responses, only this one carries a message string beside the port and ip.
		 */
		void onResponsePCFileUpload(UDPMessageDomain domain, char sequence, char port, String ip, String message);
		void onResponsePCFilelist(UDPMessageDomain domain, char sequence, char port, String ip);
		void onResponsePCShutdown(UDPMessageDomain domain, char sequence);
		void onResponseReceivePCCancleBtn(UDPMessageDomain domain, char sequence);
		void onResponseUnmountEvent(UDPMessageDomain domain, char sequence);
		void onResponseWifiTransfer(UDPMessageDomain domain, char sequence);
}
