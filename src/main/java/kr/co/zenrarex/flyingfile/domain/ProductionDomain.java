/*
 * Holds a numeric product value, two long amounts and three strings for a term start, a term end
 * and a join date, filled by the six-argument constructor or by setters; nothing here parses the
 * strings or compares the amounts.
 */
package kr.co.zenrarex.flyingfile.domain;

/**
 * 프로덕션 정보를 담는 Domain Class
 */
public class ProductionDomain {
    private int nProduct;
    private long dCurrentData;
    private long dCapacity;
    /**
     * Kept exactly as given; any date format is up to the caller.
     */
    private String strTermStart;
    private String strTermEnd;
    private String strJoinDate;

    /**
     * The no-argument constructor leaves the numbers at 0 and the strings null.
     */
    public ProductionDomain() {
    }

    /**
     * The parameter dCurrentDate is stored in the field dCurrentData and read back through
     * getdCurrentData.
     */
    public ProductionDomain(int nProduct, long dCurrentDate, long dCapacity, String strTermStart, String strTermEnd, String strJoinDate) {
        this.nProduct = nProduct;
        this.dCurrentData = dCurrentDate;
        this.dCapacity = dCapacity;
        this.strTermStart = strTermStart;
        this.strTermEnd = strTermEnd;
        this.strJoinDate = strJoinDate;
    }

    public int getnProduct() {
        return nProduct;
    }

    public void setnProduct(int nProduct) {
        this.nProduct = nProduct;
    }

    public long getdCurrentData() {
        return dCurrentData;
    }

    public void setdCurrentData(long dCurrentData) {
        this.dCurrentData = dCurrentData;
    }

    public long getdCapacity() {
        return dCapacity;
    }

    public void setdCapacity(long dCapacity) {
        this.dCapacity = dCapacity;
    }

    public String getStrTermStart() {
        return strTermStart;
    }

    public void setStrTermStart(String strTermStart) {
        this.strTermStart = strTermStart;
    }

    public String getStrTermEnd() {
        return strTermEnd;
    }

    public void setStrTermEnd(String strTermEnd) {
        this.strTermEnd = strTermEnd;
    }

    public String getStrJoinDate() {
        return strJoinDate;
    }

    public void setStrJoinDate(String strJoinDate) {
        this.strJoinDate = strJoinDate;
    }
}
