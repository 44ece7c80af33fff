package kr.co.zenrarex.flyingfile.domain;

/**
 * 삭제가 가능한 파일 리스트 구조체
 */
public class DeletableListStruct
{
    /** 삭제되지 않는 항목 개수 */
    public int nCntNotDelete = 0;
    /** 삭제되는 항목 개수 */
    public int nCntDelete = 0;

    /**
     * Both counters start at zero.
     */
    public DeletableListStruct() {}
}
