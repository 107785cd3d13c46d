/*
 * Plain mutable holder filled through setters and read through getters; it computes nothing
 * itself. Its flags start false, limitCount starts 0, and every object field starts null until
 * set. A reader must therefore handle a null balance, a null bill id set or a null name or type.
 */
package kd.bos.ext.tmc.model;

import java.math.BigDecimal;
import java.util.Set;

/**
 * What an account strategy check found for one setting, account and currency: whether the balance
 * and the count are checked, the balance left, the bills it already holds and the count left.
 */
public class StrategyCheckResult {
    /**
     * False until a setter marks it, the same as the other boolean flags.
     */
    private boolean checkDone;
    private boolean checkBalance;
    /**
     * Null until set, not zero, so arithmetic on it needs a null check.
     */
    private BigDecimal balance;
    /**
     * The setter stores the given set itself, so the caller's later changes show through the
     * getter.
     */
    private Set<Long> billIds;
    private String controlType;
    private boolean overWorn;
    private String limitWay;
    private String balanceModelName;
    private boolean checkCount;
    /**
     * Defaults to 0 when never set, which reads the same as a limit of zero.
     */
    private int limitCount;
    private String countModelName;

    public boolean isCheckDone() {
        return checkDone;
    }

    public void setCheckDone(boolean checkDone) {
        this.checkDone = checkDone;
    }

    public boolean isCheckBalance() {
        return checkBalance;
    }

    public void setCheckBalance(boolean checkBalance) {
        this.checkBalance = checkBalance;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public Set<Long> getBillIds() {
        return billIds;
    }

    public void setBillIds(Set<Long> billIds) {
        this.billIds = billIds;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public boolean isOverWorn() {
        return overWorn;
    }

    public void setOverWorn(boolean overWorn) {
        this.overWorn = overWorn;
    }

    public String getLimitWay() {
        return limitWay;
    }

    public void setLimitWay(String limitWay) {
        this.limitWay = limitWay;
    }

    public String getBalanceModelName() {
        return balanceModelName;
    }

    public void setBalanceModelName(String balanceModelName) {
        this.balanceModelName = balanceModelName;
    }

    public boolean isCheckCount() {
        return checkCount;
    }

    public void setCheckCount(boolean checkCount) {
        this.checkCount = checkCount;
    }

    public int getLimitCount() {
        return limitCount;
    }

    public void setLimitCount(int limitCount) {
        this.limitCount = limitCount;
    }

    public String getCountModelName() {
        return countModelName;
    }

    public void setCountModelName(String countModelName) {
        this.countModelName = countModelName;
    }
}
