package kr.co.zenrarex.flyingfile.domain;

/**
 * Notice 정보를 담는 Domain Class
 */
public class NoticeDomain
{
    /**
     * Plain public fields with no checks; notice_id is 0 until assigned.
     */
    public String notice_date;
    public String notice_subject;
    public int notice_id;
}
