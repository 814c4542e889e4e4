package com.quanetia.ai.http.bean;

import java.util.List;

/**
 * Scores of a face against the faces of the face set, best first.
 */
public class AIIdentifyRep {

    private List<ResultScore> resultScores;

    public List<ResultScore> getResultScores() {
        return resultScores;
    }

    public static class ResultScore {
        private String faceId;
        /** 0 to 1000; AIConstant.FACE_SCORE and above is the same person. */
        private int score;

        public String getFaceId() {
            return faceId;
        }

        public int getScore() {
            return score;
        }
    }
}
