/*
 * Stand-in for the catalogue games' own pages (not bundled here): the one plain play loop shared
 * by every arcade page (games/play.html and the mit/ stand-ins). The
 * app pushes a frame on each sensor update to window.RehabBridge.pushFrame; the section of the
 * frame's own modality gives a tracked value from 0 to 1 (1 = the movement's target reached).
 * Touch games get no frames, so a moving finger is their tracked value. Holding the value at the
 * target raises the score, which goes to the app through RehabHost.reportScore; reaching the
 * `target` query value ends the game with RehabHost.completeGame.
 */
(function () {
  var q = new URLSearchParams(location.search);
  var target = Number(q.get('target')) || 200, ar = q.get('ar') === '1';
  var host = window.RehabHost, score = 0, combo = 1, maxCombo = 1, streak = 0, last = 0, done = false, value = 0;
  function clamp(x) { return Math.max(0, Math.min(1, x || 0)); }
  function fa(n) { return n.toLocaleString('fa-IR'); }
  // Reads the frame as the app builds it (pushSensorsToWebView); y grows downwards.
  var read = {
    pose: function (f) { var p = f.pose; return !p.active ? 0 : p.handsUp ? 1 : clamp(1 - (Math.min(p.lWrist.y, p.rWrist.y) - p.shoulderY) / 0.3); },
    hand: function (f) { var h = f.hands[0]; return !h ? 0 : h.isPinching ? 1 : clamp(1 - (h.pinchDist - 0.088) / 0.2); },
    face: function (f) { var m = f.face; return m.active ? clamp(Math.max(m.jawOpen, m.pucker, m.smile, m.browUp) / 0.5) : 0; },
    // The app counts the voice as on target once its value passes 60 (voiced): that is the line.
    audio_dsp: function (f) { return clamp(0.8 * f.audio.pitchHz / 60); },
    imu: function (f) { return clamp(f.imu.progress); }
  };
  read.pose_hand_alternating = function (f) { return Math.max(read.pose(f), read.hand(f)); };

  // At most five scoring steps a second, so the frame rate does not set the pace of the game.
  function play(v) {
    value = v;
    var now = Date.now();
    if (done || now - last < 200) return;
    last = now;
    if (v >= 0.8) { streak++; combo = Math.min(5, 1 + Math.floor(streak / 10)); score = Math.min(target, score + combo); }
    else { streak = 0; combo = 1; }
    maxCombo = Math.max(maxCombo, combo);
    done = score >= target;
    if (!host) return;
    host.reportScore(score, combo, 'مرحله ' + fa(Math.min(3, 1 + Math.floor(score * 3 / target))), 'پیشرفت ' + fa(Math.round(v * 100)) + '٪');
    if (combo > 1 && streak % 10 === 0) host.triggerHaptic();
    if (done) host.completeGame(score, maxCombo);
  }
  window.RehabBridge = { pushFrame: function (f) { var r = read[f.modality]; if (r) play(r(f)); } };

  if ((q.get('id') || '').indexOf('touch_') === 0) {
    var down = false, px = 0, py = 0;
    addEventListener('pointerdown', function (e) { down = true; px = e.clientX; py = e.clientY; });
    addEventListener('pointermove', function (e) {
      if (!down) return;
      play(clamp(Math.hypot(e.clientX - px, e.clientY - py) / 6));
      px = e.clientX; py = e.clientY;
    });
    addEventListener('pointerup', function () { down = false; play(0); });
  }

  // The ball rises with the tracked value; the line marks the target height (0.8) it must reach.
  // In AR mode the page stays transparent over the camera preview.
  var c = document.createElement('canvas'), g = c.getContext('2d');
  document.body.style.cssText = 'margin:0;overflow:hidden;touch-action:none;background:' + (ar ? 'transparent' : '#060C14');
  document.body.appendChild(c);
  (function draw() {
    var w = c.width = innerWidth, h = c.height = innerHeight;
    g.strokeStyle = '#38BDF8'; g.lineWidth = 3;
    g.beginPath(); g.moveTo(0, h * 0.26); g.lineTo(w, h * 0.26); g.stroke();
    g.fillStyle = value >= 0.8 ? '#22C55E' : '#F59E0B';
    g.beginPath(); g.arc(w / 2, h * (0.9 - 0.8 * value), 24, 0, 2 * Math.PI); g.fill();
    requestAnimationFrame(draw);
  })();
})();
