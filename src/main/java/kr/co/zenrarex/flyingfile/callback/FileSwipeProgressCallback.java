package kr.co.zenrarex.flyingfile.callback;

/**
 * 
 * Swipe 파일 전송에 대한 현황 callback 인터페이스
 *
 */
public interface FileSwipeProgressCallback {

	/**
	 * 
	 * 파일 핸들러에 대한 Swipe 정보 초기화
	 * 
	 * @param totalSize 총 전송할 파일의 크기
	 */
	void onInit(long totalSize);

	/**
	 * 파일 전송을 위해 초기화 완료된 후 발생하는 이벤트 callback
	 * 
	 * @param index 파일 위치 position
	 * @param fname 파일 이름
	 * @param writeSize 파일 크기
	 */
	void onStart(int index, String fname, long writeSize);
	
	/**
	 * 
	 * 전체 파일에 Swipe 전송에 대한 progress 변화에 대한 이벤트 callback
	 * 
	 * @param index 파일 위치 position
	 * @param fname 파일 이름
	 * @param writeSize 기록된 파일 크기
	 * @param totalProgress 총 progress 진행 상태
	 */
	void onProgress(int index, String fname, long writeSize, int totalProgress);

	/**
	 * 
	 * swipe 방식으로 파일 전송이 완료될때 시간이나 성능을 측정할 수 있는 이벤트 callback
	 * 
	 * @param index 파일 위치 position
	 * @param fname 파일 이름
	 * @param fsize 파일 크기
	 */
	void onFinish(int index, String fname, long fsize);
	
	/**
	 * 
	 * 파일 전송 도중에 에러가 발생할경우 해당 이벤트 callback
	 */
	void onTerminate();
	
	/**
	 * 
	 * swipe 전송 중 파일에 write 되는 성능을 측정할 수 있는 이벤트 callback
	 * 
	 * @param currentWriteSize 현재까지 write 된 파일 크기
	 * @param totalWriteSize 총 write 완료될 파일 크기
	 */
	void onWriteFile(long currentWriteSize, long totalWriteSize);
}
