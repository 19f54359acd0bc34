/*
 * Holds an EsSearchParam, which is null until set. MainPageConfigDomainServiceImpl ANDs its filter
 * fields into each floor's goods query.
 */
package kd.scm.pmm.business.model.mainpageconfig;

import kd.scm.common.es.storage.EsSearchParam;

public class PmmEsSearchParam {

    private EsSearchParam esSearchParam;

    public EsSearchParam getEsSearchParam() {
        return esSearchParam;
    }

    public void setEsSearchParam(EsSearchParam esSearchParam) {
        this.esSearchParam = esSearchParam;
    }
}
