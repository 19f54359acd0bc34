/*
 * Immutable goods-material pair. Equality and hash use both ids, and two null ids count as equal,
 * so a Set drops exact repeats but keeps one goods mapped to two materials.
 */
package kd.scm.pmm.business.model.product;

import java.util.Objects;

/**
 * A goods mapped to a material.
 */
public class ProdMatMapping {

    private final Long goodsId;

    private final Long materialId;

    public ProdMatMapping(Long goodsId, Long materialId) {
        this.goodsId = goodsId;
        this.materialId = materialId;
    }

    public Long getGoodsId() {
        return goodsId;
    }

    public Long getMaterialId() {
        return materialId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ProdMatMapping)) {
            return false;
        }
        ProdMatMapping other = (ProdMatMapping) o;
        return Objects.equals(goodsId, other.goodsId) && Objects.equals(materialId, other.materialId);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so the two methods stay consistent.
        return Objects.hash(goodsId, materialId);
    }
}
