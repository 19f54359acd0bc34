/*
 * Carries the input of one shop initialization as a Serializable bean of boxed ids, texts and
 * flags, with a getter and setter for each field. EcInitResultManager.create writes ecInitResultId
 * once it has saved the run's result record. The actions' getDirPathPrefix builds the preset-file
 * folder from platform. The only logic of its own is in toString.
 */
package kd.scm.pmm.common.ecinit.entity;

import java.io.Serializable;

/**
 * The arguments of a shop initialization, as the opening form hands them in.
 */
public class EcInitializeArgs implements Serializable {

    /**
     * Fixed at 1, so Java serialization keeps accepting stored or sent forms after compatible
     * changes to the class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The Long ids are boxed and stay null until set, so any caller that unboxes one must check it
     * first.
     */
    private Long id;
    private Long taskConfigId;
    /**
     * Stays null until EcInitResultManager.create stores the id of the pmm_initresult record it
     * has just saved.
     */
    private Long ecInitResultId;
    private Long currencyId;
    private Long unitId;
    private Long supplierId;
    private Long invoicetypeId;
    private Long paytypeId;
    private Long companyorgId;
    /**
     * getDirPathPrefix appends this text to /ecinit/, so jd gives /ecinit/jd and a null platform
     * gives /ecinit/null.
     */
    private String platform;
    private String env;
    /**
     * The credential and contact texts are stored and returned as given; no setter trims or checks
     * them.
     */
    private String clientId;
    private String secretId;
    private String invoiceOrgCode;
    private String email;
    private String userAccount;
    private String userPwd;
    /**
     * A primitive, so it reads 0 until set.
     */
    private int skuNum;
    /**
     * The four flags are primitive booleans and read false until set.
     */
    private boolean ignoreExcetions;
    private boolean externalSearch;
    private boolean enableOrderRequest;
    private boolean enableNewEcCheckInvoice;

    /**
     * Getters return the stored value directly, and setters take null for every reference field
     * without checks.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTaskConfigId() {
        return taskConfigId;
    }

    public void setTaskConfigId(Long taskConfigId) {
        this.taskConfigId = taskConfigId;
    }

    public Long getEcInitResultId() {
        return ecInitResultId;
    }

    public void setEcInitResultId(Long ecInitResultId) {
        this.ecInitResultId = ecInitResultId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getUnitId() {
        return unitId;
    }

    public void setUnitId(Long unitId) {
        this.unitId = unitId;
    }

    public Long getSupplierId() {
        return supplierId;
    }

    public void setSupplierId(Long supplierId) {
        this.supplierId = supplierId;
    }

    public Long getInvoicetypeId() {
        return invoicetypeId;
    }

    public void setInvoicetypeId(Long invoicetypeId) {
        this.invoicetypeId = invoicetypeId;
    }

    public Long getPaytypeId() {
        return paytypeId;
    }

    public void setPaytypeId(Long paytypeId) {
        this.paytypeId = paytypeId;
    }

    public Long getCompanyorgId() {
        return companyorgId;
    }

    public void setCompanyorgId(Long companyorgId) {
        this.companyorgId = companyorgId;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getEnv() {
        return env;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getSecretId() {
        return secretId;
    }

    public void setSecretId(String secretId) {
        this.secretId = secretId;
    }

    public String getInvoiceOrgCode() {
        return invoiceOrgCode;
    }

    public void setInvoiceOrgCode(String invoiceOrgCode) {
        this.invoiceOrgCode = invoiceOrgCode;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUserAccount() {
        return userAccount;
    }

    public void setUserAccount(String userAccount) {
        this.userAccount = userAccount;
    }

    public String getUserPwd() {
        return userPwd;
    }

    public void setUserPwd(String userPwd) {
        this.userPwd = userPwd;
    }

    public int getSkuNum() {
        return skuNum;
    }

    public void setSkuNum(int skuNum) {
        this.skuNum = skuNum;
    }

    public boolean isIgnoreExcetions() {
        return ignoreExcetions;
    }

    public void setIgnoreExcetions(boolean ignoreExcetions) {
        this.ignoreExcetions = ignoreExcetions;
    }

    public boolean isExternalSearch() {
        return externalSearch;
    }

    public void setExternalSearch(boolean externalSearch) {
        this.externalSearch = externalSearch;
    }

    public boolean isEnableOrderRequest() {
        return enableOrderRequest;
    }

    public void setEnableOrderRequest(boolean enableOrderRequest) {
        this.enableOrderRequest = enableOrderRequest;
    }

    public boolean isEnableNewEcCheckInvoice() {
        return enableNewEcCheckInvoice;
    }

    public void setEnableNewEcCheckInvoice(boolean enableNewEcCheckInvoice) {
        this.enableNewEcCheckInvoice = enableNewEcCheckInvoice;
    }

    /**
     * Lists only platform, env, id and taskConfigId. The account, password, client and secret
     * fields are left out, as are the other ids and the flags.
     */
    @Override
    public String toString() {
        return "EcInitializeArgs{platform=" + platform + ", env=" + env + ", id=" + id + ", taskConfigId=" + taskConfigId + "}";
    }
}
