/*
 * Maps the PunchinResource table through ActiveAndroid's Model base class, with each annotated
 * field read from or written to its named column.
 */
package com.nortator.shuidilist.database.person;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A punch-in resource: a poem (Chinese and English text) or an image file name.
 */
@Table(name = "PunchinResource")
public class PunchinResource extends Model {

    /**
     * poetry, punchin_img or achieve_img.
     */
    @Column(name = "Type")
    private String type;

    @Column(name = "ImageUrl")
    private String imageUrl;

    @Column(name = "Chinese")
    private String chinese;

    @Column(name = "English")
    private String english;

    /**
     * There are no setters, so these getters return whatever the ORM placed in the fields when it
     * loaded the row, or null for a field that was never set.
     */
    public String getImageUrl() {
        return imageUrl;
    }

    public String getChinese() {
        return chinese;
    }

    public String getEnglish() {
        return english;
    }
}
