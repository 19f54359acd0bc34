package kd.scm.pmm.business.model.mainpageconfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A page of the home page's floors, and how many floors there are in all.
 */
public class Floors {

    private final int total;

    private final List<Floor> floors = new ArrayList<>();

    public Floors(int total) {
        this.total = total;
    }

    public int getTotal() {
        return total;
    }

    public List<Floor> getFloors() {
        return floors;
    }

    /**
     * A floor: its name, its goods category and that category's goods (id and name).
     */
    public static class Floor {

        private final String name;

        private final Long categoryId;

        private final List<Map<String, Object>> goods;

        public Floor(String name, Long categoryId, List<Map<String, Object>> goods) {
            this.name = name;
            this.categoryId = categoryId;
            this.goods = goods;
        }

        public String getName() {
            return name;
        }

        public Long getCategoryId() {
            return categoryId;
        }

        public List<Map<String, Object>> getGoods() {
            return goods;
        }
    }
}
