/*
 * Tracks progress through nested subdivisions and maps it to a value scaled to width, 100 by
 * default. Each divide pushes a section onto a stack and makes it current. step and stepTo move
 * the current section's position, and out pops the section and advances its parent by one. calc
 * walks the stack from the outermost section, adding the finished share at each level and
 * narrowing the width to the slot in progress.
 */
package live.sidian.corelib.basic;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.LinkedList;
import java.util.List;

public class ProgressBar {
    @Data @AllArgsConstructor @NoArgsConstructor
    static class Section {
        int num;
        int pos;
        boolean isEquality;
        List<Integer> proportions;
    }

    double width;
    LinkedList<Section> sections;
    Section curSection;
    
    private ProgressBar(double width) {
        this.width = width;
        // The root is a single equal slot, so the whole width belongs to the first divide;
        // curSection stays null until then, and step requires a current section.
        sections = CollUtil.newLinkedList(new Section(1, 0, true, null));
    }
    
    public static ProgressBar start() {
        return new ProgressBar(100);
    }

    public static ProgressBar start(double width) {
        return new ProgressBar(width);
    }

    /**
     * 不均等分割区间
     */
    public ProgressBar divide(int num, int... proportions) {
        Assert.isTrue(num>=0, "子区间个数必须大于等于0", IllegalArgumentException.class);
        Assert.isTrue(proportions.length==num, "参数proportions的个数不等于num", IllegalArgumentException.class);
        Section section = new Section(num, 0, false, CollUtil.asList(proportions));
        sections.offerLast(section);
        curSection = section;
        return this;
    }

    /**
     * 均等分割区间
     */
    public ProgressBar divide(int num) {
        Assert.isTrue(num>=0, "子区间个数必须大于等于0", IllegalArgumentException.class);
        Section section = new Section(num, 0, true, null);
        sections.offerLast(section);
        curSection = section;
        return this;
    }

    public ProgressBar step(int num) {
        Assert.notNull(curSection, "当前区间不存在", IllegalStateException.class);
        // The position is capped at num, so it never passes the end of the section.
        curSection.pos = Math.min(curSection.num, curSection.pos+num);
        return this;
    }

    public ProgressBar stepTo(int pos) {
        Assert.notNull(curSection, "当前区间不存在", IllegalStateException.class);
        curSection.pos = Math.min(pos, curSection.num);
        return this;
    }

    public ProgressBar step() {
        step(1);
        return this;
    }

    public ProgressBar out() {
        // Popping a divide returns to its parent and counts the finished child as one step;
        // popping the root empties the stack, after which calc returns the full width.
        sections.pollLast();
        curSection = CollUtil.getLast(sections);
        if (curSection != null)
            step();
        return this;
    }

    public double getVal() {
        return calc();
    }

    public int getIntVal() {
        return (int)calc();
    }

    /**
     * Example: width 100, divide(4) and two steps add 100*2/4 = 50 and leave a slot width of 25; a
     * further divide(2, 1, 3) and one step add 25*1/4 = 6.25, giving 56.25.
     */
    private double calc() {
        if (sections.isEmpty())
            return width;
        double width = this.width;
        double value=0;
        for (Section section : sections) {
            // A section with no slots counts its whole current width as done and ends the walk.
            if (section.num == 0) {
                value += width;
                break;
            } else if (section.isEquality) {
                value += (width * section.getPos() / section.getNum());
                width = width / section.getNum();
            } else {
                int total=0, cur=0;
                for (int i = 0; i < section.getProportions().size(); i++) {
                    total += section.getProportions().get(i);
                    if (i < section.getPos())
                        cur += section.getProportions().get(i);
                }
                int wProp;
                // Once every proportional slot is done, the remaining width is 0, so deeper
                // sections add nothing.
                if (section.getProportions().size() == section.getPos()) {
                    wProp = 0;
                } else {
                    wProp = section.getProportions().get(section.getPos());
                }
                value += (width * cur / total);
                width = width * wProp / total;
            }
        }
        return value;
    }

    @Override
    public String toString() {
        return String.format("%.2f%%", getVal());
    }
}
