/*
 * Pairs a count with a list of TimbragePres. The two are set independently, so count need not
 * equal the list size, and the list is kept by reference, not copied.
 */
package ch.idinfo.rest.presence;

import java.util.List;

public class TimbragesPresCountAndList {

    private int count;
    private List<TimbragePres> timbrageList;

    /**
     * Leaves count at 0 and the list null.
     */
    public TimbragesPresCountAndList() {
    }

    public TimbragesPresCountAndList(int count, List<TimbragePres> timbrageList) {
        this.count = count;
        this.timbrageList = timbrageList;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<TimbragePres> getTimbrageList() {
        return timbrageList;
    }

    public void setTimbrageList(List<TimbragePres> timbrageList) {
        this.timbrageList = timbrageList;
    }
}
