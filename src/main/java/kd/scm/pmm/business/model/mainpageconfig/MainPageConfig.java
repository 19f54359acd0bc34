package kd.scm.pmm.business.model.mainpageconfig;

/**
 * A mall home page config (pmm_mainpageconfig) and the goods search of its floors.
 */
public class MainPageConfig {

    private final Long id;

    private PmmEsSearchParam esSearchParam;

    public MainPageConfig(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public PmmEsSearchParam getEsSearchParam() {
        return esSearchParam;
    }

    public void setEsSearchParam(PmmEsSearchParam esSearchParam) {
        this.esSearchParam = esSearchParam;
    }
}
