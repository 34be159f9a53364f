/*
 * Answer tree that CardRecognizer fills and Jackson writes out as the "exam" object, with public
 * fields becoming keys of the same name. Exercises hold items, and each item lists its picked
 * option IDs in option.
 */
package com.milera.iasnative.entity;

import java.util.ArrayList;
import java.util.List;

public class Result
{
    public List<ExerciseAnswer> exercises = new ArrayList<ExerciseAnswer>();

    public static class ExerciseAnswer
    {
        public int exerciseID;
        public int type;
        public String num;
        public List<ItemAnswer> items = new ArrayList<ItemAnswer>();

        public ExerciseAnswer(int exerciseID, int type, String num)
        {
            this.exerciseID = exerciseID;
            this.type = type;
            this.num = num;
        }
        public ExerciseAnswer() {}
    }

    /**
     * For bubble items, optionsIDs is the same list object as in the layout Item, and option holds
     * the IDs that were picked from it.
     */
    public static class ItemAnswer {
        public int exerciseItemID;
        public int type;
        public String num;
        public int optionsnum = 4;
        public List<Integer> optionsIDs = new ArrayList<Integer>();
        public List<Object> option = new ArrayList<Object>();
        public List<Object> answers = new ArrayList<Object>();

        public ItemAnswer(int exerciseItemID, int type, String num) {
            this.exerciseItemID = exerciseItemID;
            this.type = type;
            this.num = num;
        }
        public ItemAnswer() {}
    }

    public static class SubjectiveAnswer {
        public int subjectiveID;
        public String answer;
    }
}
