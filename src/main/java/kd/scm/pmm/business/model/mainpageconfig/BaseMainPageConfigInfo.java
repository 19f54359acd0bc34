/*
 * Immutable header of a home page config, made of its id, number, name and floor count.
 * MainPageConfigDomainServiceImpl sets the floor count to the number of entry rows.
 */
package kd.scm.pmm.business.model.mainpageconfig;

public class BaseMainPageConfigInfo {

    private final Long id;

    private final String number;

    private final String name;

    private final int floorCount;

    public BaseMainPageConfigInfo(Long id, String number, String name, int floorCount) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.floorCount = floorCount;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public int getFloorCount() {
        return floorCount;
    }
}
