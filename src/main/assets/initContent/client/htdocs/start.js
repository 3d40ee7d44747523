document.getElementById('status').textContent = 'Started';
