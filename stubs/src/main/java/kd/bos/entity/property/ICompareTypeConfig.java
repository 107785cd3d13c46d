// Stand-in for the host platform: a property that carries which compare types its filters offer.
package kd.bos.entity.property;

public interface ICompareTypeConfig {
    String getCompareTypeConfig();
    void setCompareTypeConfig(String compareTypeConfig);
}
